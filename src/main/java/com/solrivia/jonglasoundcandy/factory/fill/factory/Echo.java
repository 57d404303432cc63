/*
 * The fill object must carry exactly SAMPLERATE, INGAIN, OUTGAIN, DELAYS and DECAYS; the set keeps
 * no order, so the order of these adds does not matter.
 */
package com.solrivia.jonglasoundcandy.factory.fill.factory;

import com.solrivia.jonglasoundcandy.factory.fill.parameters.PropertyTokens;

public class Echo extends JSONFillParameterFactory {
	public Echo() {
		propertyNameClassClosures.add(PropertyTokens.SAMPLERATE);
		propertyNameClassClosures.add(PropertyTokens.INGAIN);
		propertyNameClassClosures.add(PropertyTokens.OUTGAIN);
		propertyNameClassClosures.add(PropertyTokens.DELAYS);
		propertyNameClassClosures.add(PropertyTokens.DECAYS);
	}
}
