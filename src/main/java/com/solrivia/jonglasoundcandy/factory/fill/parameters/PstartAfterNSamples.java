/*
 * Integer property backed by native get and set on the given instance, after its native library is
 * loaded.
 */
package com.solrivia.jonglasoundcandy.factory.fill.parameters;

public class PstartAfterNSamples<T> extends NativeIntegerProperty<T> {
    static {
        System.loadLibrary("jonglanativesoundcandy");
    }
    @Override
    protected native void set(T avJniInstance, int p0);
    @Override
    protected native int get(T avJniInstance);
}
