/*
 * Integer property whose native accessors are redeclared here to get this class's own JNI symbols.
 */
package com.solrivia.jonglasoundcandy.factory.fill;

public class PfilterType<T> extends NativeIntegerProperty<T> {
	static {
		System.loadLibrary("jonglanativesoundcandy");
	}

    protected native void set(T fillParameters, int value);
    protected native int get(T fillParameters);
}
