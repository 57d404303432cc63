/*
 * Routes float-array get and set to native calls on the bound block's pointer. Concrete subclasses
 * redeclare both natives, so each subclass binds to its own JNI symbols.
 */
package com.solrivia.jonglasoundcandy.factory.fill;

public abstract class NativeFloatArrayProperty<T> extends FloatArrayProperty<T> {
	static {
		System.loadLibrary("jonglanativesoundcandy");
	}

	public void set(float[] value) {
		this.set(this._fillParameters.getPointer(), value);
	}

	public float[] get() {
		return this.get(this._fillParameters.getPointer());
	}

	protected native void set(T fillParameters, float[] value);
	protected native float[] get(T fillParameters);
}
