/*
 * Tags float properties with Float.class, so the JSON fill reads a double and narrows it.
 */
package com.solrivia.jonglasoundcandy.factory.fill;

public abstract class FloatProperty<T> extends Property<T, Float> {
	public void initiateClass() {
		this._kls = Float.class;
	}
}
