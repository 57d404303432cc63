/*
 * Base for factories adding no streams, so the inherited set stays empty unless a subclass adds
 * some.
 */
package com.solrivia.jonglasoundcandy.factory.nibble.factory;

public abstract class NoInputNibbleFactory<T> extends NibbleParameterFactory<T>{
}
