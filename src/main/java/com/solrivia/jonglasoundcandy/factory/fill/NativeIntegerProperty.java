package com.solrivia.jonglasoundcandy.factory.fill;

/**
 * Routes integer get and set to native calls on the bound block's pointer, and subclasses
 * redeclare the natives for their own JNI symbols.
 */
public abstract class NativeIntegerProperty<T> extends IntegerProperty<T> {
	static {
		System.loadLibrary("jonglanativesoundcandy");
	}

	public void set(Integer value) {
		// Unboxing here means a null Integer throws NullPointerException.
		this.set(this._fillParameters.getPointer(), value.intValue());
	}

	public Integer get() {
		return this.get(this._fillParameters.getPointer());
	}

	protected native void set(T fillParameters, int value);
	protected native int get(T fillParameters);
}
