package com.solrivia.jonglasoundcandy.factory.fill.parameters;

/**
 * Integer stored in the Java field FillParameters.quality; null input fails on unboxing.
 */
public class Pquality<T> extends IntProperty<T> {
    public void set(Integer x) {
        _fillParameters.quality = x;
    }
    public Integer get() {
        return _fillParameters.quality;
    }
}
