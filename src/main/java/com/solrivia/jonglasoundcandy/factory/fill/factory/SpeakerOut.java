/*
 * Adds the sample-rate and update-periodicity tokens to the inherited propertyNameClassClosures
 * when a SpeakerOut is constructed.
 */
package com.solrivia.jonglasoundcandy.factory.fill.factory;

import com.solrivia.jonglasoundcandy.factory.fill.parameters.PropertyTokens;

public class SpeakerOut extends JSONFillParameterFactory {

    public SpeakerOut() {
        propertyNameClassClosures.add(PropertyTokens.SAMPLERATE);
        propertyNameClassClosures.add(PropertyTokens.UPDATEPERIODICITY);
    }

}
