/*
 * Moves property buffers between Java and a bound native buffer container through per-subclass
 * native calls.
 */
package com.solrivia.jonglasoundcandy.factory.nibble.streams;

import com.solrivia.jonglasoundcandy.jscbuffer.JSCBuffer;

/**
 * A stream is a representation of a soundcandy property.
 */
@SuppressWarnings("unchecked")
abstract public class Stream<T> {
    protected BufferContainer<T> _bufferContainer;

    public void setBufferContainer(BufferContainer<T> bufferContainer)
    {
        this._bufferContainer = bufferContainer;
    }

    /**
     * Stream loads no library itself, so subclasses redeclare these and dispatch reaches their
     * native code.
     */
    protected native void set(T stream, T buffer);
    protected native T get(T stream);

    /**
     * Needs setBufferContainer to have run first; otherwise the container reference is null.
     */
    public void set(JSCBuffer<T> buffer)
    {
        set(_bufferContainer.getPointer(), buffer.nativeHandle);
    }

    public JSCBuffer<T> get()
    {
        // Each call wraps the native result in a new JSCBuffer.
        JSCBuffer<T> toReturn = new JSCBuffer<T>(get(_bufferContainer.getPointer()));
        return toReturn;
    }

    public static class IncorrectPropertyException extends Exception {
        public IncorrectPropertyException(String message)
        {
            super(message);
        }
    }
}
