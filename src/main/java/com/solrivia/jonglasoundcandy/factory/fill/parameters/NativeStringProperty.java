/*
 * Base for strings kept in the native parameter object; get and set forward the handle to native
 * accessors that subclasses redeclare with their own bindings.
 */
package com.solrivia.jonglasoundcandy.factory.fill.parameters;

public abstract class NativeStringProperty<T> extends Property<T, String> {

    static {
        System.loadLibrary("jonglanativesoundcandy");
    }
    protected void initiateClass() {
        _kls = String.class;
    }

    protected native String get(T pointer);
    protected native void set(T pointer, String x);

    public void set(String x) {
        set(_fillParameters.getPointer(), x);
    }
    public String get() {
        return get(_fillParameters.getPointer());
    }
}
