/*
 * Requires the fill object to carry exactly the seven keys SAMPLERATE, ATTACK, RELEASE,
 * TRANSFER_FUNCTION, ADDITIONAL_GAIN, INITIAL_GAIN and DELAY; any missing or extra key fails
 * validation.
 */
package com.solrivia.jonglasoundcandy.factory.fill.factory;

import com.solrivia.jonglasoundcandy.factory.fill.parameters.PropertyTokens;

public class Compander extends JSONFillParameterFactory {
	public Compander() {
		propertyNameClassClosures.add(PropertyTokens.SAMPLERATE);
		propertyNameClassClosures.add(PropertyTokens.ATTACK);
		propertyNameClassClosures.add(PropertyTokens.RELEASE);
		propertyNameClassClosures.add(PropertyTokens.TRANSFER_FUNCTION);
		propertyNameClassClosures.add(PropertyTokens.ADDITIONAL_GAIN);
		propertyNameClassClosures.add(PropertyTokens.INITIAL_GAIN);
		propertyNameClassClosures.add(PropertyTokens.DELAY);
	}
}
