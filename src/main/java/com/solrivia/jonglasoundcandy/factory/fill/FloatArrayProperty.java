/*
 * Tags float-array properties by setting their value class to float[], which selects the JSON
 * array reader.
 */
package com.solrivia.jonglasoundcandy.factory.fill;

public abstract class FloatArrayProperty<T> extends Property<T, float[]> {
	public void initiateClass() {
		this._kls = float[].class;
	}
}
