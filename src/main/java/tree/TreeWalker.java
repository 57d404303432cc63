/*
 * Walks a JSON tree depth-first, overwriting every field with the given name in each object that
 * the var and klass filters let through.
 */
package tree;

import json.JsonArray;
import json.JsonObject;
import json.JsonWrapException;

import java.util.Iterator;

public final class TreeWalker {
	
	public static void assignRecursive(JsonObject node, String var, String klass, String name, Object value) throws JsonWrapException {
		if (node == null){
			return;
		}
		// A node whose var or klass differs is skipped together with its whole subtree. A node
		// lacking that key, or a null filter, lets the node through.
		if (var != null && node.has("var") && !var.equals(node.getString("var"))){
			return;
		}
		if (klass != null && node.has("klass") && !klass.equals(node.getString("klass"))){
			return;
		}
		
		JsonObject childNote;
		JsonArray childNotes;
		
		Iterator<String> fieldNames = node.keys();
		while (fieldNames.hasNext()){
			final String curName = fieldNames.next();
			// A matched field is replaced and is not descended into.
			if (curName.equals(name)){ //matching field, assign the value
				node.put(curName, value);
				continue;
			}
			
			childNote = node.optObject(curName);
			childNotes = node.optArray(curName);
			
			if (childNote != null){
				assignRecursive(childNote, var, klass, name, value);
			}
			if (childNotes != null){
				for (int i =0; i < childNotes.size(); i++){
					assignRecursive(childNotes.optObject(i), var, klass, name, value);
				}
				
			}
		}
	}

}
