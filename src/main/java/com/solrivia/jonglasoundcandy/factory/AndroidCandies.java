/*
 * Builds a candy factory that asks the general token set first, then the speaker and microphone
 * tokens.
 */
package com.solrivia.jonglasoundcandy.factory;

public class AndroidCandies<T> extends TokenHolder<T> {
    public AndroidCandies() {
	    addDelegate(new SolriviaSoundCandyTokens<T>());
	    addDelegate(new SolriviaSoundCandyAndroidTokens<T>());
    }
}
