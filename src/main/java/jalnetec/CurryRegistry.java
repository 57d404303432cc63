package jalnetec;

import callback.ErrorListener;
import callback.PauseListener;
import callback.StartProgressListener;
import com.solrivia.jonglasoundcandy.candies.MarkerNotifiable;
import com.solrivia.jonglasoundcandy.factory.TokenHolder;
import trace.Trace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Maps jalnetec names to groups; one group at a time is current and is processed by a worker thread
 * from start2.
 */
public final class CurryRegistry<T> extends HashMap<String, CurryGroup<T>> {

    @SuppressWarnings("serial")
	public static final class StageException extends Exception {
        private StageException(final String e){
            super(e);
        }
    }

    public CurryGroup<T> current = null;
    public final PauseListener callback;
    public final TokenHolder<T> tokenHolder;
    public final StartProgressListener listener;
	private final ErrorListener errorHandler;
    private volatile boolean stopped = false;
	private Thread worker = null;

    public CurryRegistry(final TokenHolder<T> tokenHolder, final PauseListener callback, 
    		final StartProgressListener listener, final ErrorListener errorHandler) {
        super();
        this.tokenHolder = tokenHolder;
        this.listener = listener;
        this.callback = callback;
        this.errorHandler = errorHandler;
    }
    /**
     * hang a given jalnetec for processing. flushes all current pinatas (throws if any are running),
     * and resets all candies
     * @throws StageException
     * @throws IOException 
     */
    public final void stage(final String name) throws StageException, IOException {
        // For an unknown name, the exception lists every known name.
        if (!containsKey(name)) {
            String e = "Trying to hang jalnetec " + name + " that does not exist in the store. Possible options are:";
            for (String s : keySet()) {
                e += " " + s;
            }
            e += ".";
            throw new StageException(e);
        }
        new StringBuilder("staging jalnetec=").append(name).append(" old=").append(current);
        Trace.mark();
        // Throws if the current group is still processing, leaving current unchanged; otherwise
        // flushes it.
        unstage();
        // Clears a previous stop so start2 can run again for the new group.
        stopped = false;
        current = get(name);
        // Flush closes the candies before reset reopens them, clears their buffers and sets
        // endable back to false.
        current.flush();
        current.reset();
    }

    /**
     * stops processing and waits for the worker thread to finish
     */
    public final void stop() {
        // The worker checks this flag only after a full pass, so join waits for that pass to end.
        // If interrupted, this returns with the worker still running.
        stopped = true;
        if (worker !=null && worker.isAlive()){
			try {
				worker.join();
			} catch (InterruptedException e) {
				//passthrough - worst case we have a lurking flushing thread...
			}
        }
    }

    public final void start2() throws InterruptedException {
        // After stop, this keeps throwing until stage is called again.
        if (stopped) {
            throw new InterruptedException("Jalnetec's processing has been stopped but we are trying to do processing.");
        }
        
        // Each call replaces the reference, so stop only joins the most recent worker.
        worker = new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					// getStagesAt(pos) returns the entries of the first pos levels, so passes grow
					// cumulatively. On a 5-level group, pass 3 runs levels 1 to 3. Passes beyond 5
					// run all levels.
					int pos = 1;//1 indexed
					while (!isDone()){
						// Checked again because current can be cleared between isDone and here.
						if (current != null){
							CurryGroup<T> group = current;
							// Every input is fed before any encode is submitted.
							for (CurryEntry<T> entry : group.getStagesAt(pos)){
								entry.candy.feedInput(entry.container);
							}
							//engines, go!!!
							List<Future<Integer>> futures = new ArrayList<Future<Integer>>();
							for (final CurryEntry<T> entry : group.getStagesAt(pos)){
								// Encodes run in parallel on the shared 4-thread pool; an
								// IOException is turned into -1.
								Future<Integer> f = CurryGroup.executor.submit(new Callable<Integer>() {
									@Override
									public Integer call() { 
										int r = 0;
										try {
											r = entry.candy.encodeBuffer(entry.buffer);
										} catch (IOException e){	
											r = -1;
										}
										return r;
									}
								});
								futures.add(f);
							}
							// Every future is waited for; any failure keeps result negative, and
							// an empty level list leaves 0.
							int result =0;
							for(Future<Integer> f : futures) {
								try {
									result = Math.min(result, f.get());
								} catch (InterruptedException e) {
									result = -1;
								} catch (ExecutionException e) {
									result = -1;
								}
							}
							boolean endable = true;
							if (result >= 0){
								// A group can end only once pos reaches its level count and every
								// candy reports finished.
								if (pos < group.size()){ //can't finish if we're in the middle
									endable = false;
								} else {
									for (CurryEntry<T> entry : group.getStagesAt(pos)){
										endable = endable && entry.candy.isFinished();
										new StringBuilder("finished ").append(entry.candy).append(" with residue of ").append(entry.candy.getBufferedSamples()).append(" before is endable ").append(endable);
										Trace.mark();
									}
								}
							} else {
								// On failure endable stays true, so the loop ends after onResume
								// is dispatched.
								new Thread(new Runnable(){
									@Override
									public void run() {
										group.callback.onResume();
									}
								}).start();

							}
							group.endable = endable;
							// pos keeps growing past the level count; getStagesAt clips it, so
							// later passes rerun everything until all candies finish.
							pos++;
						}
						if (stopped){
							break;
						}
					}
					
					
					
					
					
					
					
					// Reached when done or stopped; forcing endable lets unstage and stage proceed
					// afterwards.
					if (current != null){
						for (CurryEntry<T> entry : current.getStages()){
							if (entry.candy instanceof MarkerNotifiable){
								((MarkerNotifiable)entry.candy).setNotificationMarker();									
							}
						}
						current.endable = true;						
					}
					if (callback != null){
						// Run on its own thread so that stop() called from the callback does not
						// join the worker from inside itself and hang.
						new Thread(new Runnable(){
							@Override
							public void run() {
								callback.onPause();
							}
						}).start();
					}
					Trace.mark();
					
				} catch (Exception e){
					if (errorHandler != null){
						errorHandler.onError(e);
					}
				}
				Trace.mark();
			}
		});
        
        worker.start();
    }


    /**
     * clear the current jalnetec. if it has processed all till the end, the output is flushed,
     * else we fail.
     * @throws StageException 
     * @throws IOException 
     */
    public final void unstage() throws StageException, IOException {
        if (current != null) {
            Trace.mark();
            if (!isDone()) {
                throw new StageException("Current jalnetec is still processing - cannot unstage.");
            }
            current.flush();
            current = null;
        }
    }


    /**
     * returns true if there is no current jalnetec or the current jalnetec has finished processing
     */
    public final boolean isDone() {
        if (current != null) {
            return current.endable;
        }
        return true;
    }

}
