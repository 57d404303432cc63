/*
 * The fill object must hold exactly the STARTAFTERNSAMPLES and VALUE keys, read as two Properties.
 */
package com.solrivia.jonglasoundcandy.factory.fill.factory;

import com.solrivia.jonglasoundcandy.factory.fill.parameters.PropertyTokens;

public class Singleton extends JSONFillParameterFactory {
	public Singleton() {

		propertyNameClassClosures.add(PropertyTokens.STARTAFTERNSAMPLES);
		propertyNameClassClosures.add(PropertyTokens.VALUE);
	}
}
