/*
 * Integer property read and written through native methods; class initialization fails if the
 * native library cannot load.
 */
package com.solrivia.jonglasoundcandy.factory.fill.parameters;

public class Psmashop<T> extends NativeIntegerProperty<T> {
    static {
        System.loadLibrary("jonglanativesoundcandy");
    }
    @Override
    protected native void set(T avJniInstance, int p0);
    @Override
    protected native int get(T avJniInstance);
}
