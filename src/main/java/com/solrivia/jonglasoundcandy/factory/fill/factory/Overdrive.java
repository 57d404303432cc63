/*
 * With no registered keys, any key in its fill object fails validation.
 */
package com.solrivia.jonglasoundcandy.factory.fill.factory;

public class Overdrive extends JSONFillParameterFactory {

	public Overdrive() {
	}
}
