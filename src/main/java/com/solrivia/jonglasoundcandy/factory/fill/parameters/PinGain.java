/*
 * Native float property; its redeclared accessors bind calls to this class's own native methods.
 */
package com.solrivia.jonglasoundcandy.factory.fill.parameters;

public class PinGain<T> extends NativeFloatProperty<T> {
    static {
        System.loadLibrary("jonglanativesoundcandy");
    }
    protected native float get(T nativeFillParams);
    protected native void set(T nativeFillParams, float x);
}
