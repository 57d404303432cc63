/*
 * Float property read and written through native get and set on the given instance, once its
 * library loads.
 */
package com.solrivia.jonglasoundcandy.factory.fill.parameters;

public class PstereoDepth<T> extends NativeFloatProperty<T> {

    static {
        System.loadLibrary("jonglanativesoundcandy");
    }
    @Override
    protected native void set(T avJniInstance, float p0);
    @Override
    protected native float get(T avJniInstance);
}
