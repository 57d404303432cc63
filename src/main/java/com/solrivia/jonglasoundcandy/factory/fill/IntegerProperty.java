/*
 * Tags integer properties with Integer.class, so the JSON fill reads them with getInt.
 */
package com.solrivia.jonglasoundcandy.factory.fill;

public abstract class IntegerProperty<T> extends Property<T, Integer> {
	public void initiateClass() {
		this._kls = Integer.class;
	}

}
