/*
 * Needs eight keys: SAMPLERATE, NCHANNELS, REVERBERANCE, HFDAMPING, ROOMSCALE, STEREODEPTH,
 * PREDELAYMS and WETGAINDB. A fill object missing any one of them, or carrying an extra key, is
 * rejected before any value is read.
 */
package com.solrivia.jonglasoundcandy.factory.fill.factory;

import com.solrivia.jonglasoundcandy.factory.fill.parameters.PropertyTokens;

public class Reverb extends JSONFillParameterFactory {

	public Reverb() {
		propertyNameClassClosures.add(PropertyTokens.SAMPLERATE);
		propertyNameClassClosures.add(PropertyTokens.NCHANNELS);
		propertyNameClassClosures.add(PropertyTokens.REVERBERANCE);
		propertyNameClassClosures.add(PropertyTokens.HFDAMPING);
		propertyNameClassClosures.add(PropertyTokens.ROOMSCALE);
		propertyNameClassClosures.add(PropertyTokens.STEREODEPTH);
		propertyNameClassClosures.add(PropertyTokens.PREDELAYMS);
		propertyNameClassClosures.add(PropertyTokens.WETGAINDB);
	}
}
