/*
 * Registers no keys, so only an empty fill object passes validation.
 */
package com.solrivia.jonglasoundcandy.factory.fill.factory;

public class Merger extends JSONFillParameterFactory {

	public Merger() {
	}
}
