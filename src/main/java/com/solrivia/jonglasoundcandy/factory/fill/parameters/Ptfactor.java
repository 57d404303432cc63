/*
 * Float property whose get and set run in native code, from the library loaded at class
 * initialization.
 */
package com.solrivia.jonglasoundcandy.factory.fill.parameters;

public class Ptfactor<T> extends NativeFloatProperty<T> {
    static {
        System.loadLibrary("jonglanativesoundcandy");
    }
    @Override
    protected native void set(T avJniInstance, float p0);
    @Override
    protected native float get(T avJniInstance);
}
