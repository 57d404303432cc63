/*
 * Abstract base whose constructor registers SAMPLERATE and MODE, the full key set for each
 * subclass that adds nothing more.
 */
package com.solrivia.jonglasoundcandy.factory.fill.factory;

import com.solrivia.jonglasoundcandy.factory.fill.parameters.PropertyTokens;

public abstract class LiveInput extends JSONFillParameterFactory {
	public LiveInput() {
		propertyNameClassClosures.add(PropertyTokens.SAMPLERATE);
		propertyNameClassClosures.add(PropertyTokens.MODE);
	}
}
