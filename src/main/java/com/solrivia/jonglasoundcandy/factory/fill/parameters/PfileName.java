/*
 * Native string property; reads and writes native storage, not the FillParameters.fileName field.
 */
package com.solrivia.jonglasoundcandy.factory.fill.parameters;

public class PfileName<T> extends NativeStringProperty<T> {
    static {
        System.loadLibrary("jonglanativesoundcandy");
    }
    protected native String get(T nativeFillParams);
    protected native void set(T nativeFillParams, String x);
}
