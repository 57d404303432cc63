/*
 * Float property kept in Java, reading and writing the updatePeriodicity field of _fillParameters
 * instead of calling native code.
 */
package com.solrivia.jonglasoundcandy.factory.fill.parameters;

public class PupdatePeriodicity<T> extends FloatProperty<T> {

    @Override
    public void set(Float aFloat) {
        _fillParameters.updatePeriodicity = aFloat;
    }

    @Override
    public Float get() {
        return _fillParameters.updatePeriodicity;
    }
}
