package com.solrivia.jonglasoundcandy.factory.fill;

/**
 * Routes float get and set to native calls on the bound block's pointer, and subclasses redeclare
 * the natives for their own JNI symbols.
 */
public abstract class NativeFloatProperty<T> extends FloatProperty<T> {
	static {
		System.loadLibrary("jonglanativesoundcandy");
	}

	public void set(Float value) {
		// Unboxing here means a null Float throws NullPointerException.
		this.set(this._fillParameters.getPointer(), value.floatValue());
	}

	public Float get() {
		return this.get(this._fillParameters.getPointer());
	}

	protected native void set(T fillParameters, float value);
    protected native float get(T fillParameters);
}
