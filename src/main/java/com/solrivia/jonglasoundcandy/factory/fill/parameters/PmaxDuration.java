package com.solrivia.jonglasoundcandy.factory.fill.parameters;

/**
 * Float stored in the Java field FillParameters.maxDuration; null input fails on unboxing.
 */
public class PmaxDuration<T> extends FloatProperty<T> {
    public void set(Float x) {
        _fillParameters.maxDuration = x;
    }
    public Float get() {
        return _fillParameters.maxDuration;
    }
}
