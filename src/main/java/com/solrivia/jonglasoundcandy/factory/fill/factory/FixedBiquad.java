/*
 * Needs the same SAMPLERATE and FILTERTYPE keys as the Biquad factory plus FREQ, WIDTH and GAIN,
 * five in all, and rejects any other key.
 */
package com.solrivia.jonglasoundcandy.factory.fill.factory;

import com.solrivia.jonglasoundcandy.factory.fill.parameters.PropertyTokens;

public class FixedBiquad extends JSONFillParameterFactory {
	public FixedBiquad() {

		propertyNameClassClosures.add(PropertyTokens.SAMPLERATE);
		propertyNameClassClosures.add(PropertyTokens.FILTERTYPE);
		propertyNameClassClosures.add(PropertyTokens.FREQ);
		propertyNameClassClosures.add(PropertyTokens.WIDTH);
		propertyNameClassClosures.add(PropertyTokens.GAIN);
	}
}
