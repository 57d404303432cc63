/*
 * Declares every overridden SolriviaNativeSoundCandy hook as native, so all behavior lives in the
 * jonglanativesoundcandy library; Java supplies only the signatures, typed by T.
 */
package com.solrivia.jonglasoundcandy.candies;

public class Accelerometer<T> extends SolriviaNativeSoundCandy<T> {
	@Override
	protected native int buffer(T samples, T nSamples);

	@Override
	protected native int channelize(T samples, T nSamples);

	// create T
	@Override
	protected native T create();
	
	@Override
	protected native int residue(T requestedNumInterleavedSamples);

	@Override
	protected native int nibble(T channels, T samples);
	
	@Override
	protected native void init(T parameters);

	@Override
	protected native void close(T t);
	
	@Override
	protected native boolean isendable(T t);
	
	// destroy T
	@Override
	protected native void destroy(T t);
	
	// fill T
	@Override
	protected native void fill(T candy, T parameters);
	
	static {
		// Loaded in the static initializer, so linking happens before any of these methods runs.
		System.loadLibrary("jonglanativesoundcandy");
	}
}
