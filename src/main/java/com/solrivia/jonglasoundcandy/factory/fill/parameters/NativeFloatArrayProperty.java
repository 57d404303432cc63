/*
 * Base for float arrays kept in the native parameter object: get and set pass the FillParameters
 * handle to native accessors that each subclass redeclares, so each subclass binds its own native
 * entry point.
 */
package com.solrivia.jonglasoundcandy.factory.fill.parameters;

public abstract class NativeFloatArrayProperty<T> extends Property<T, float[]> {

    static {
        System.loadLibrary("jonglanativesoundcandy");
    }
    protected void initiateClass() {
        _kls = float[].class;
    }

    protected native float[] get(T pointer);
    protected native void set(T pointer, float[] x);

    /**
     * Requires setFillParameters first; otherwise _fillParameters is null.
     */
    public void set(float[] x) {
        set(_fillParameters.getPointer(), x);
    }
    public float[] get() {
        return get(_fillParameters.getPointer());
    }
}
