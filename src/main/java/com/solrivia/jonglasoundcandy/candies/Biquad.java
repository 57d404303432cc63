/*
 * Binds one sound unit type to native code. Redeclaring each native here overrides the base
 * versions, so every base-class call on the handle reaches this type's own implementation.
 */
package com.solrivia.jonglasoundcandy.candies;

public class Biquad <T> extends SolriviaNativeSoundCandy<T> {
		
		static {
			// Loads the library once, when the class initializes, before any instance can call
			// create.
			System.loadLibrary("jonglanativesoundcandy");
		}
				
		//JNI		
		protected native T create();
		protected native void fill(T handle, T par);
		protected native int channelize(T handle, T par);
		protected native void init(T handle);
		protected native int nibble(T handle, T output);
		protected native int residue(T handle);
		protected native boolean isendable(T handle);
		protected native void destroy(T handle);
		protected native int buffer(T handle, T par);
		protected native void close(T handle);
}
