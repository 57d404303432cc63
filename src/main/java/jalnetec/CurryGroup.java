package jalnetec;

import callback.PauseListener;
import com.solrivia.jonglasoundcandy.jscbuffer.JSCBuffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A jalnetec is an ordered list of levels of candies. getStagesAt(n) returns the entries
 * of the first n levels; these lists are built on first use, after which no level can be added.
 */
public final class CurryGroup<T> extends ArrayList<HashSet<CurryEntry<T>>> {

	boolean endable = false;
    /**
     * One pool is shared by all groups.
     */
    static final ExecutorService executor = Executors.newFixedThreadPool(4);
    private List<ArrayList<CurryEntry<T>>> levels;
    /* DANGEROUS! - only set to true when the jalnetec can be freed safely */
    public boolean destroyed = false;
	PauseListener callback;

    /**
     * Routed through addStage so additions are refused once the level lists exist.
     */
    public final boolean add(HashSet<CurryEntry<T>> c) {
		return addStage(c);
        
    }

    public final boolean addStage(final HashSet<CurryEntry<T>> c) {
        // The cached level lists would miss anything added after they were built.
        if (levels != null) {
            throw new IllegalStateException("cannot add after the structure has been created");
        }
        return super.add(c);
    }

    public final List<CurryEntry<T>> getStages(){
    	return getStagesAt(size());
    }
    
    public final List<CurryEntry<T>> getStagesAt(int position){
        if (levels == null) {
            levels = new ArrayList<ArrayList<CurryEntry<T>>>();
            // Builds size()+1 lists; list i joins levels 0 to i-1. Levels of 2, 1 and 2 entries
            // give lists of 0, 2, 3 and 5 entries.
            for (int i = 0; i <= size(); i++) {
                final ArrayList<CurryEntry<T>> l = new ArrayList<CurryEntry<T>>();
                for (int j = 0; j < i; j++) {
                    l.addAll(get(j));
                }
                levels.add(l);
            }
        }
        // A position above the level count returns all entries; 0 returns an empty list; a
        // negative position throws.
        final int clippedPosition = Math.min(position, levels.size() - 1);
        return levels.get(clippedPosition);
    }

    public CurryGroup(final PauseListener cb) {
		callback = cb;
    }
    
    public CurryGroup() {
    	this(null);
    }

    /**
     * prepare this jalnetec for reuse by resetting all the candies it includes (does NOT flush) 
     */
    public final void reset(){
        endable = false;
        for (final CurryEntry<T> entry : getStages()){
            entry.candy.open();
            JSCBuffer.reset(entry.buffer.nativeHandle);
        }
    }

    /**
     * flush this jalnetec by closing all the candies it includes
     * @throws IOException 
     */
    public final void flush() throws IOException{
        for (final CurryEntry<T> entry : getStages()){
            entry.candy.close2();
        }
    }

    /**
     * The JVM ignores exceptions thrown from finalize, so this only skips super.finalize.
     */
    protected final void finalize() throws Throwable {
        if (!destroyed) {
            throw new RuntimeException("Finalizing non-destroyed SolriviaSoundJalnetec");
        }
        super.finalize();
    }
}
