/*
 * Abstract base whose constructor adds the sample-rate, initial-phase and repeat-count tokens; the
 * superclass constructor runs first, then subclass constructors, so every subclass inherits these
 * three.
 */
package com.solrivia.jonglasoundcandy.factory.fill.factory;

import com.solrivia.jonglasoundcandy.factory.fill.parameters.PropertyTokens;

public abstract class Wavetable extends JSONFillParameterFactory {

    public Wavetable() {
        propertyNameClassClosures.add(PropertyTokens.SAMPLERATE);
        propertyNameClassClosures.add(PropertyTokens.INITIALPHASE);
        propertyNameClassClosures.add(PropertyTokens.NREPEATS);
    }

}
