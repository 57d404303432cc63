/*
 * The fill object must hold exactly SAMPLERATE, NCHANNELS, UPDATEPERIODICITY and MAXDURATION; each
 * becomes one Property set from the matching JSON value.
 */
package com.solrivia.jonglasoundcandy.factory.fill.factory;

import com.solrivia.jonglasoundcandy.factory.fill.parameters.PropertyTokens;

public class MicrophoneIn extends JSONFillParameterFactory {
	public MicrophoneIn () {
		propertyNameClassClosures.add(PropertyTokens.SAMPLERATE);
		propertyNameClassClosures.add(PropertyTokens.NCHANNELS);
		propertyNameClassClosures.add(PropertyTokens.UPDATEPERIODICITY);
		propertyNameClassClosures.add(PropertyTokens.MAXDURATION);
	}
}
