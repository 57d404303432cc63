/*
 * Base for floats kept in Java fields; initiateClass records Float.class as the value type.
 */
package com.solrivia.jonglasoundcandy.factory.fill.parameters;

public abstract class FloatProperty<T> extends Property<T, Float> {
    protected void initiateClass() {
        _kls = Float.class;
    }
}
