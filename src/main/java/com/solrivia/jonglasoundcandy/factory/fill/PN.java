/*
 * Integer property whose native get and set are declared on this class, so JNI binds them here.
 */
package com.solrivia.jonglasoundcandy.factory.fill;

public class PN<T> extends NativeIntegerProperty<T> {
	static {
		System.loadLibrary("jonglanativesoundcandy");
	}

    protected native void set(T fillParameters, int value);
    protected native int get(T fillParameters);
}
