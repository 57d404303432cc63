/*
 * Fill objects for this factory must hold exactly the SAMPLERATE and FILTERTYPE keys, nothing
 * else.
 */
package com.solrivia.jonglasoundcandy.factory.fill.factory;

import com.solrivia.jonglasoundcandy.factory.fill.parameters.PropertyTokens;

public class Biquad extends JSONFillParameterFactory {
	public Biquad() {
		propertyNameClassClosures.add(PropertyTokens.SAMPLERATE);
		propertyNameClassClosures.add(PropertyTokens.FILTERTYPE);
	}
}
