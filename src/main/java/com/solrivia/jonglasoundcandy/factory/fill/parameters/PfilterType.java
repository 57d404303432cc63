/*
 * Native int property, separate from Pfilttype; its accessors bind to this class's own native
 * methods.
 */
package com.solrivia.jonglasoundcandy.factory.fill.parameters;

public class PfilterType<T> extends NativeIntegerProperty<T> {
    static {
        System.loadLibrary("jonglanativesoundcandy");
    }
    protected native int get(T nativeFillParams);
    protected native void set(T nativeFillParams, int x);
}
