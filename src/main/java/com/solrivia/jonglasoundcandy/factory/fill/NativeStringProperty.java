/*
 * Routes string get and set to native calls on the bound block's pointer, with subclasses
 * redeclaring the natives so each binds separately.
 */
package com.solrivia.jonglasoundcandy.factory.fill;

public abstract class NativeStringProperty<T> extends StringProperty<T> {
	static {
		System.loadLibrary("jonglanativesoundcandy");
	}

	public void set(String value) {
		this.set(this._fillParameters.getPointer(), value);
	}

	public String get() {
		return this.get(this._fillParameters.getPointer());
	}

	protected native void set(T fillParameters, String value);
	protected native String get(T fillParameters);
}
