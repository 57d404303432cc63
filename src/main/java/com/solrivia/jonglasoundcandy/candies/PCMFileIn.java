/*
 * Native unit that Mp3FileIn extends. For encodings other than MP3 the subclass delegates here, so
 * those calls fall through to these natives.
 */
package com.solrivia.jonglasoundcandy.candies;

public class PCMFileIn <T> extends SolriviaNativeSoundCandy<T> {
		
		static {
			System.loadLibrary("jonglanativesoundcandy");
		}
				
		//JNI		
		protected native T create();
		/**
		 * Gets the fill parameters only for non-MP3 input, because Mp3FileIn reads MP3 settings
		 * itself.
		 */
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
