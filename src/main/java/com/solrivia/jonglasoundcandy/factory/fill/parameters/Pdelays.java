/*
 * Native float-array property; its redeclared accessors bind calls to this class's own native
 * methods.
 */
package com.solrivia.jonglasoundcandy.factory.fill.parameters;

public class Pdelays<T> extends NativeFloatArrayProperty<T> {
    static {
        System.loadLibrary("jonglanativesoundcandy");
    }
    protected native float[] get(T nativeFillParams);
    protected native void set(T nativeFillParams, float[] x);
}
