/*
 * Binds a native sound unit to the shared base lifecycle by overriding every native method that
 * the base class calls on its handle.
 */
package com.solrivia.jonglasoundcandy.candies;

public class Singleton <T> extends SolriviaNativeSoundCandy<T> {
		
		static {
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
		/**
		 * Backs close2, which the base class forwards straight to this method.
		 */
		protected native void close(T handle);
}
