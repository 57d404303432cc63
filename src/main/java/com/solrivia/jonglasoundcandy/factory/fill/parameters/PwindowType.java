/*
 * Integer property whose get and set are native, with the library loaded before either can run.
 */
package com.solrivia.jonglasoundcandy.factory.fill.parameters;

public class PwindowType<T> extends NativeIntegerProperty<T> {
    static {
        System.loadLibrary("jonglanativesoundcandy");
    }
    @Override
    protected native void set(T avJniInstance, int p0);
    @Override
    protected native int get(T avJniInstance);
}
