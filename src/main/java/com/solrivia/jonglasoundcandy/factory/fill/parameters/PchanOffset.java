/*
 * Native int property; its redeclared accessors bind calls to this class's own native methods.
 */
package com.solrivia.jonglasoundcandy.factory.fill.parameters;

public class PchanOffset<T> extends NativeIntegerProperty<T> {
    static {
        System.loadLibrary("jonglanativesoundcandy");
    }
    protected native int get(T nativeFillParams);
    protected native void set(T nativeFillParams, int x);
}
