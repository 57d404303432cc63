/*
 * Adds only the POINTS key to the keys its Wavetable parent registers.
 */
package com.solrivia.jonglasoundcandy.factory.fill.factory;

import com.solrivia.jonglasoundcandy.factory.fill.parameters.PropertyTokens;

public class Envelope extends Wavetable {
	public Envelope() {
		propertyNameClassClosures.add(PropertyTokens.POINTS);
	}
}
