/*
 * Base for ints kept in Java fields; initiateClass records Integer.class as the value type.
 */
package com.solrivia.jonglasoundcandy.factory.fill.parameters;

public abstract class IntProperty<T> extends Property<T, Integer> {
    protected void initiateClass() {
        _kls = Integer.class;
    }
}
