package com.solrivia.jonglasoundcandy.factory.fill.parameters;

/**
 * Integer property stored in the Java field FillParameters.audioFormat; nothing is passed to
 * native code.
 */
public class PaudioFormat<T> extends IntProperty<T> {
    public void set(Integer x) {
        _fillParameters.audioFormat = x;
    }
    public Integer get() {
        return _fillParameters.audioFormat;
    }
}
