/*
 * Bundles a candy, its input container and the output buffer it encodes into. The constructor
 * first lets the candy initialize itself against the container, then sizes the buffer from the
 * channel count that call returns. finalize throws unless destroyed was set beforehand.
 */
package jalnetec;

import com.solrivia.jonglasoundcandy.candies.AudioCandy;
import com.solrivia.jonglasoundcandy.factory.nibble.BufferContainer;
import com.solrivia.jonglasoundcandy.jscbuffer.JSCBuffer;
import trace.Trace;

/**
 * a candy together with its input container and the output buffer it encodes into
 */
public final class CurryEntry<T> {

    @SuppressWarnings("serial")
	public static final class BufferException extends Exception {
    }

    public JSCBuffer buffer = null;
    public AudioCandy<T> candy;
    public final BufferContainer<T> container;
    //must be set before this entry is finalized
    public boolean destroyed = false;

    public CurryEntry(final int buffSize, final AudioCandy<T> candy, final String name, final BufferContainer<T> container){
    	this.candy = candy;
    	this.container = container;
    	
        // The channel count returned here sizes the buffer, so initialization must come before
        // allocation.
        final int nChannels = candy.init2(container);
        new StringBuilder("n output channels for ").append(name).append(" is ").append(nChannels);
        Trace.mark();
        buffer = new JSCBuffer<T>(buffSize, nChannels);
    }

    protected final void finalize() throws Throwable {
        if (!destroyed) {
            throw new RuntimeException("Finalizing non-destroyed SolriviaSoundJalnetec");
        }
        super.finalize();
    }
}
