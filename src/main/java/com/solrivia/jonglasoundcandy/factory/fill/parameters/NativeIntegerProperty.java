/*
 * Base for ints kept in the native parameter object; get and set forward the FillParameters handle
 * to native accessors redeclared by each subclass.
 */
package com.solrivia.jonglasoundcandy.factory.fill.parameters;

import az.a_2;

public abstract class NativeIntegerProperty<T> extends Property<T, Integer> {

    static {
        System.loadLibrary("jonglanativesoundcandy");
    }
    protected void initiateClass() {
        _kls = Integer.class;
    }

    protected native int get(T pointer);
    protected native void set(T pointer, int x);

    /**
     * Unboxing x for the native call makes a null argument throw NullPointerException.
     */
    public void set(Integer x) {
		a_2.a();
        set(_fillParameters.getPointer(), x);
    }
    public Integer get() {
        return get(_fillParameters.getPointer());
    }
}
