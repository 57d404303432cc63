/*
 * String property passed to and from native code through native get and set on the given instance.
 */
package com.solrivia.jonglasoundcandy.factory.fill.parameters;

public class PtransferFunction<T> extends NativeStringProperty<T> {
    static {
        System.loadLibrary("jonglanativesoundcandy");
    }
    @Override
    protected native void set(T avJniInstance, String p0);
    @Override
    protected native String get(T avJniInstance);
}
