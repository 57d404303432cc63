/*
 * Owns a native parameter block. The constructor obtains its handle from native create, getPointer
 * passes that handle to the property classes, and destroy releases it. Callers must call destroy
 * before dropping the object; the finalizer checks the flag.
 */
package com.solrivia.jonglasoundcandy.factory.fill;

public class FillParameters<T> {
	private T _fillParameters;
	public boolean isDestroyed = false;

	static {
		// The library loads at class initialization, so the native create is bound before the
		// constructor runs.
		System.loadLibrary("jonglanativesoundcandy");
	}

	public FillParameters() {
		_fillParameters = create();
	}

	public T getPointer() {
		return _fillParameters;
	}

	public void destroy() {
		isDestroyed = true;
		destroy(_fillParameters);
	}

	protected void finalize() throws Throwable {
		if (!isDestroyed) {
			throw new RuntimeException("Finalizing non-destroyed FillParameters");
		}
		super.finalize();
	}

	/**
	 * Reads one value by name: it builds the property, binds it to the given block and returns its
	 * get result as whatever V the caller expects.
	 */
	public static <T, V> V get(String propertyName, FillParameters<T> fillParameters) {
		Property<T, V> property = PropertyTokens.makeProperty(propertyName);
		property.setFillParameters(fillParameters);
		return property.get();
	}

	private native T create();
	private native void destroy(T fillParameters);
}
