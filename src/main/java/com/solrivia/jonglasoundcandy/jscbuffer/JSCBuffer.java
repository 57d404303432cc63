/*
 * Wraps a handle to a native sound buffer, either creating and allocating a new one from a size
 * and channel count, or adopting an existing handle as a copy. Frame data moves between Java
 * float[][] arrays and the native buffer through static native calls that take the handle. Only
 * the original may release the handle. Finalize throws if an unreleased original is collected, so
 * every original needs exactly one release call. Equality and hashing go by the identity of the
 * handle, so a copy equals the original it wraps.
 */
package com.solrivia.jonglasoundcandy.jscbuffer;

import trace.Trace;

public class JSCBuffer<T> {

	public final T nativeHandle;

	//Is this buffer destroyed, already.
	private boolean destroyed = false;

	/**
	 * True for wrappers around an existing handle; these may not release it and are exempt from
	 * the finalize check.
	 */
	private boolean copy = false;

	static {
		System.loadLibrary("jonglanativesoundcandy");
	}

	public JSCBuffer(int size, int nChannels) {
		nativeHandle = create();
		JSCBufferAlloc(nativeHandle, nChannels, size);
	}

	public JSCBuffer(T nativeHandle) {
		this.nativeHandle = nativeHandle;
		copy = true;
	}

	private static native <T> void JSCBufferAlloc(T jscbuffer,
			int nChannels, int samplerate);

    /**
     * Throws for a copy. On a second call on the original it only resets the trace, so the native
     * destroy runs at most once per handle.
     */
    public synchronized final void release() {
        if (copy) {
            throw new RuntimeException("Cannot destroy copy of JSCBuffer. Can only destroy original.");
        }
        if(!destroyed) {
	        destroyed = true;
            StringBuilder sb = new StringBuilder();
	        sb.append("setting to destroyed: ").append(this);
            Trace.mark();
		    destroy(nativeHandle);
        }
        else {
            StringBuilder sb2 = new StringBuilder();
		    sb2.append("called destroy twice on the same buffer: ");
		    sb2.append(this);
		    Trace.reset();
        }
    }

	public final void setFrames(final float[][] data, int offset){
		setArray(nativeHandle,data,offset);
	}

	public final void getFrames(final float[][] data, int offset){
		getArray(nativeHandle,data,offset);
	}

	public final void appendBuffer(final JSCBuffer source) {
		// The channel counts of both native buffers must match before the source is appended to
		// the tail of this buffer.
		if (getNChannels(source.nativeHandle) != getNChannels(nativeHandle))
			throw new RuntimeException(
					"Failed sound buffer allocation - channels must be equal");
		transferToTail(source.nativeHandle, nativeHandle);
	}

	public final void shiftLeft(final int nframes) {
		shiftToLeft(nframes, nativeHandle);
	}

	public static native <T> void reset(T jscbuffer);

	public static native <T> int getIndex(T jscbuffer);

	public static native <T> int getNChannels(T jscbuffer);

	public static native <T> int getSize(T jscbuffer);

	private static native <T> void shiftToLeft(int nframes, T buffer);

	private static native <T> void transferToTail(T source, T buffer);

	private native T create();

	private static native <T> void destroy(T jscbuffer);

	private static native <T> void getArray(T jscbuffer, float[][] out, int offset);

	private static native <T> void setArray(T jscbuffer, float[][] in, int offset);

	@Override
	protected void finalize() throws Throwable {
		if (!destroyed && !this.copy) {
			throw new RuntimeException("Finalizing non-destroyed JSCBuffer");
		}
		super.finalize();
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof JSCBuffer && nativeHandle == ((JSCBuffer) obj).nativeHandle;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(nativeHandle);
	}

}
