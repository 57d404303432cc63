/*
 * Integer property whose get and set are native methods, from the library this class loads when it
 * initializes.
 */
package com.solrivia.jonglasoundcandy.factory.fill.parameters;

public class PsampleRate<T> extends NativeIntegerProperty<T> {
    static {
        System.loadLibrary("jonglanativesoundcandy");
    }
    @Override
    protected native void set(T avJniInstance, int p0);
    @Override
    protected native int get(T avJniInstance);
}
