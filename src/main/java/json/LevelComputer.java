package json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import trace.Trace;

public final class LevelComputer {
  public static final class CycleException extends Exception {}

  /**
   * Depth of a variable in the dependency map; 0 when it has no dependencies. visiting holds the
   * variables on the current path, so a variable that depends on itself throws CycleException.
   */
  private static int levelOf(String var, Map<String, HashSet<String>> nibbles, HashSet<String> visiting) throws CycleException {
    // Every dependency name must itself appear as a "var".
    if(nibbles.get(var).isEmpty()) return 0;
    if(!visiting.add(var)) throw new CycleException();
    final List<Integer> levels = new ArrayList<Integer>();
    for(String nibble : nibbles.get(var)) {
      levels.add(levelOf(nibble, nibbles, visiting));
    }
    visiting.remove(var);
    return Collections.max(levels) + 1;
  }

  /**
   * Groups each "var" by dependency depth. Each "nibble" value names a var it depends on. Level 0
   * has no dependencies, and level n is one more than its deepest dependency. For example, a
   * needing b gives [{b}, {a}].
   */
  public static List<HashSet<String>> computeLevels(JsonArray jsonArray) throws JsonWrapException, CycleException {
    // collect up set of variables.
    // track their dependencies
    Map<String, HashSet<String>> dependencies = new HashMap<String, HashSet<String>>();
    for(int index = 0; index < jsonArray.size(); index++){
      final JsonObject obj = jsonArray.getObject(index);
      final String var = obj.getString("var");
      final JsonObject nibbles = obj.getObject("nibble");
      final Iterator<String> i = nibbles.keys();
      // A repeated "var" replaces the dependencies of the earlier entry, so the last entry wins.
      dependencies.put(var, new HashSet<String>());
      while(i.hasNext()){
        final String nibbleName = i.next();
        final String nibbleValue = nibbles.getString(nibbleName);
        new StringBuilder("putting ").append(nibbleName).append(" as ").append(nibbleValue);
        Trace.mark();
        dependencies.get(var).add(nibbleValue);
      }
    }
    int maxLevel = 0;
    // determine the level of each "var"
    Map<String, Integer> varLevel = new HashMap<String, Integer>();
    for(String var : dependencies.keySet()) {
      int level = levelOf(var, dependencies, new HashSet<String>());
      varLevel.put(var, level);
      maxLevel = Math.max(level, maxLevel);
    }

    // build up holder collections
    List<HashSet<String>> levels = new ArrayList<HashSet<String>>();
    // Indices 0..maxLevel always exist. Empty input yields one empty set. Otherwise no level is
    // empty, because each var at level n depends on one at n-1.
    for(int i = 0; i < maxLevel + 1; i++){
      levels.add(new HashSet<String>());
    }

    // separate out variables by their level
    for(String var : varLevel.keySet()) levels.get(varLevel.get(var)).add(var);

    { // trace the computed levels
      Trace.mark();
      for(int i = 0; i < levels.size(); i++){ // for each level
        Trace.mark();
        for(String string : levels.get(i)){ // for each var in that level
          Trace.mark();
        }
      }
    }

    return levels;
  }
}
