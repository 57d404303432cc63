/*
 * Requires exactly six keys, SAMPLERATE, N, FRAMES_PER_SEC, FILTTYPE, TFACTOR and WINDOW_TYPE;
 * each value is read with the JSON getter matching its Property's declared type.
 */
package com.solrivia.jonglasoundcandy.factory.fill.factory;

import com.solrivia.jonglasoundcandy.factory.fill.parameters.PropertyTokens;

public class PhaseVocoder extends JSONFillParameterFactory {
	public PhaseVocoder() {
		propertyNameClassClosures.add(PropertyTokens.SAMPLERATE);
		propertyNameClassClosures.add(PropertyTokens.N);
		propertyNameClassClosures.add(PropertyTokens.FRAMES_PER_SEC);
		propertyNameClassClosures.add(PropertyTokens.FILTTYPE);
		propertyNameClassClosures.add(PropertyTokens.TFACTOR);
		propertyNameClassClosures.add(PropertyTokens.WINDOW_TYPE);
	}
}
