/*
 * Implements Stream's get and set in native code, loading the shared library when the class is
 * first initialized.
 */
package com.solrivia.jonglasoundcandy.factory.nibble;

public class Swidth<T> extends Stream<T> {
	
	static {
		System.loadLibrary("jonglanativesoundcandy");
	}

	@Override
	protected native T get(T frames);
	@Override protected native void set(T newframe, T generator);
}
