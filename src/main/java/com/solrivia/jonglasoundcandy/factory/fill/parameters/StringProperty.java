/*
 * Base for String-valued properties; initiateClass records String.class as the value class.
 */
package com.solrivia.jonglasoundcandy.factory.fill.parameters;

public abstract class StringProperty<T> extends Property<T, String> {
    @Override
    protected void initiateClass() {
        _kls = String.class;
    }
}
