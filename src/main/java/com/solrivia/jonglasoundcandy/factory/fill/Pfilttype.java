/*
 * Integer property with its own native get and set, bound separately from PfilterType's.
 */
package com.solrivia.jonglasoundcandy.factory.fill;

public class Pfilttype<T> extends NativeIntegerProperty<T> {
	static {
		System.loadLibrary("jonglanativesoundcandy");
	}

    protected native void set(T fillParameters, int value);
    protected native int get(T fillParameters);
}
