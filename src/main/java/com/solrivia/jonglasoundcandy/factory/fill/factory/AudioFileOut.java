/*
 * Takes its fill from a JSON object holding exactly SAMPLERATE, QUALITY, FILENAME and AUDIOFORMAT;
 * unlike AudioFileIn, it extends the base factory directly.
 */
package com.solrivia.jonglasoundcandy.factory.fill.factory;

import com.solrivia.jonglasoundcandy.factory.fill.parameters.PropertyTokens;

public class AudioFileOut extends JSONFillParameterFactory {
	public AudioFileOut() {

		propertyNameClassClosures.add(PropertyTokens.SAMPLERATE);
		propertyNameClassClosures.add(PropertyTokens.QUALITY);
		propertyNameClassClosures.add(PropertyTokens.FILENAME);
		propertyNameClassClosures.add(PropertyTokens.AUDIOFORMAT);
	}
}
