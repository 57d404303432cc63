/*
 * Float property handled by native get and set, with the native library loaded when the class
 * initializes.
 */
package com.solrivia.jonglasoundcandy.factory.fill.parameters;

public class PwetGainDB<T> extends NativeFloatProperty<T> {
    static {
        System.loadLibrary("jonglanativesoundcandy");
    }
    @Override
    protected native void set(T avJniInstance, float p0);
    @Override
    protected native float get(T avJniInstance);
}
