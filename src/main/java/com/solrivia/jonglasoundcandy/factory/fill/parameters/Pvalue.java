/*
 * Float property whose value is set and read natively on the given instance, after loading the
 * native library.
 */
package com.solrivia.jonglasoundcandy.factory.fill.parameters;

public class Pvalue<T> extends NativeFloatProperty<T> {
    static {
        System.loadLibrary("jonglanativesoundcandy");
    }

    @Override
    protected native void set(T avJniInstance, float value);

    @Override
    protected native float get(T avJniInstance);
}
