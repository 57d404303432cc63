/*
 * String property with its own native get and set, bound under this class's JNI names.
 */
package com.solrivia.jonglasoundcandy.factory.fill;

public class PfileName<T> extends NativeStringProperty<T> {
	static {
		System.loadLibrary("jonglanativesoundcandy");
	}

    protected native void set(T fillParameters, String value);
    protected native String get(T fillParameters);
}
