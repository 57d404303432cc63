/*
 * Base for floats kept in the native parameter object; get and set forward the handle to native
 * accessors that each subclass overrides with its own binding.
 */
package com.solrivia.jonglasoundcandy.factory.fill.parameters;

public abstract class NativeFloatProperty<T> extends Property<T, Float> {

    static {
        System.loadLibrary("jonglanativesoundcandy");
    }
    protected void initiateClass() {
        _kls = Float.class;
    }

    protected native float get(T pointer);
    protected native void set(T pointer, float x);

    /**
     * The Float is unboxed for the native call, so a null argument throws NullPointerException.
     */
    public void set(Float x) {
        set(_fillParameters.getPointer(), x);
    }
    public Float get() {
        return get(_fillParameters.getPointer());
    }
}
