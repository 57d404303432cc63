/*
 * Float-array property with its own native get and set, bound under this class's JNI names.
 */
package com.solrivia.jonglasoundcandy.factory.fill;

public class Ppoints<T> extends NativeFloatArrayProperty<T> {
	static {
		System.loadLibrary("jonglanativesoundcandy");
	}

    protected native void set(T fillParameters, float[] value);
    protected native float[] get(T fillParameters);
}
