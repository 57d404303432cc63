/*
 * Float property routed through native get and set methods in the library this class loads on
 * initialization.
 */
package com.solrivia.jonglasoundcandy.factory.fill.parameters;

public class Pwidth<T> extends NativeFloatProperty<T> {
    static {
        System.loadLibrary("jonglanativesoundcandy");
    }
    @Override
    protected native void set(T avJniInstance, float p0);
    @Override
    protected native float get(T avJniInstance);
}
