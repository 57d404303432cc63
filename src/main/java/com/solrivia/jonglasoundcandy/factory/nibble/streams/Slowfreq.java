/*
 * Stream subclass registered as the "lowfreq" token, with its own native set and get.
 */
package com.solrivia.jonglasoundcandy.factory.nibble.streams;

public class Slowfreq<T> extends Stream<T> {
    static {
        System.loadLibrary("jonglanativesoundcandy");
    }

    protected native void set(T stream, T buffer);
    protected native T get(T stream);
}
