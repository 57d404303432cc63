/*
 * Requires a single key, SMASHOP, and rejects a fill object with any other.
 */
package com.solrivia.jonglasoundcandy.factory.fill.factory;

import com.solrivia.jonglasoundcandy.factory.fill.parameters.PropertyTokens;

public class Smasher extends JSONFillParameterFactory {
	
	public Smasher() {

		propertyNameClassClosures.add(PropertyTokens.SMASHOP);
	}
}
