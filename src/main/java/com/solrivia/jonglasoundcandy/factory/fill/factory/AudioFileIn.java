/*
 * Adds FILENAME, NCHANNELS, ENDIANNESS and AUDIOFORMAT to the keys its Wavetable parent registers,
 * since the parent constructor runs before these adds.
 */
package com.solrivia.jonglasoundcandy.factory.fill.factory;

import com.solrivia.jonglasoundcandy.factory.fill.parameters.PropertyTokens;

public class AudioFileIn extends Wavetable {
	public AudioFileIn() {
		propertyNameClassClosures.add(PropertyTokens.FILENAME);
		propertyNameClassClosures.add(PropertyTokens.NCHANNELS);
		propertyNameClassClosures.add(PropertyTokens.ENDIANNESS);
		propertyNameClassClosures.add(PropertyTokens.AUDIOFORMAT);
	}
}
