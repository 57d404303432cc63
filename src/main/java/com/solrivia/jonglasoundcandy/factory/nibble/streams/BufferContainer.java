/*
 * Holds one native buffer container handle, obtained from the native create at construction and
 * released by destroy. Streams read that handle through getPointer. The static get binds a
 * container to a new stream of a token's class and returns that property's buffer.
 */
package com.solrivia.jonglasoundcandy.factory.nibble.streams;

import com.solrivia.jonglasoundcandy.factory.NameClassClosure;
import com.solrivia.jonglasoundcandy.jscbuffer.JSCBuffer;

public class BufferContainer<T> {
    private T _bufferContainer;
    /**
     * Set by destroy before the native release; finalize checks it.
     */
    public boolean isDestroyed = false;

    public BufferContainer()
    {
        _bufferContainer = create();
    }

    static {
        System.loadLibrary("jonglanativesoundcandy");
    }

    private native T create();

    public T getPointer() { return _bufferContainer; }

    /**
     * Destroys the native buffer container
     */
    public void destroy() {
        isDestroyed = true;
        destroy(_bufferContainer);
    }

    protected void finalize() throws Throwable {
        // The object must be destroyed before it is collected, or finalization throws.
        if(!isDestroyed) {
            throw new RuntimeException("Finalizing non-destroyed bufferContainer");
        }
        super.finalize();
    }

    private native void destroy(T buffer_container);

    public static<T> JSCBuffer<T> get(NameClassClosure<Stream> nCC, BufferContainer<T> bC)
    {
        Stream stream;
        try {
            // The token class needs an accessible no-argument constructor; any reflection failure
            // is rethrown as a RuntimeException.
            stream = (Stream) nCC.getKls().newInstance();
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
        stream.setBufferContainer(bC);
        return stream.get();

    }
}
