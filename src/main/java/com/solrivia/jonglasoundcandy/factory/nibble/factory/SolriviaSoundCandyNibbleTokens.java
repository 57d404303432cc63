/*
 * Registry from token strings to nibble factory classes, filled once when the class initializes.
 * Each of the 23 keys equals its class's simple name, and lookups are case-sensitive, so "Biquad"
 * gives Biquad.class while "biquad" gets null from the HashMap.
 */
package com.solrivia.jonglasoundcandy.factory.nibble.factory;

import java.util.HashMap;

public class SolriviaSoundCandyNibbleTokens {

    /**
     * Values are classes, not factories; a new Biquad instance, for example, declares INPUT,
     * FREQUENCY, WIDTH and GAIN when constructed.
     */
    public static final HashMap<String, Class<? extends NibbleParameterFactory>> tokenToFillFactoryClassMap = new HashMap<String, Class<? extends NibbleParameterFactory>>();
    static {
        // Putting a key a second time would replace its class, since a HashMap keeps one value per
        // key.
        tokenToFillFactoryClassMap.put("FFT", FFT.class);
        tokenToFillFactoryClassMap.put("PhaseVocoder", PhaseVocoder.class);
        tokenToFillFactoryClassMap.put("Compander", Compander.class);
        tokenToFillFactoryClassMap.put("Overdrive", Overdrive.class);
        tokenToFillFactoryClassMap.put("Clip", Clip.class);
        tokenToFillFactoryClassMap.put("Singleton", Singleton.class);
        tokenToFillFactoryClassMap.put("MicrophoneIn", MicrophoneIn.class);
        tokenToFillFactoryClassMap.put("Smasher", Smasher.class);
        tokenToFillFactoryClassMap.put("SpeakerOut", SpeakerOut.class);
        tokenToFillFactoryClassMap.put("Envelope", Envelope.class);
        tokenToFillFactoryClassMap.put("SinOsc", SinOsc.class);
        tokenToFillFactoryClassMap.put("Biquad", Biquad.class);
        tokenToFillFactoryClassMap.put("FixedBiquad", FixedBiquad.class);
        tokenToFillFactoryClassMap.put("AudioFileIn", AudioFileIn.class);
        tokenToFillFactoryClassMap.put("Reverb", Reverb.class);
        tokenToFillFactoryClassMap.put("Echo", Echo.class);
        tokenToFillFactoryClassMap.put("AudioFileOut", AudioFileOut.class);
        tokenToFillFactoryClassMap.put("WhiteNoise", WhiteNoise.class);
        tokenToFillFactoryClassMap.put("Splitter", Splitter.class);
        tokenToFillFactoryClassMap.put("Merger", Merger.class);
        tokenToFillFactoryClassMap.put("Saw", Saw.class);
        tokenToFillFactoryClassMap.put("Accelerometer", Accelerometer.class);
        tokenToFillFactoryClassMap.put("Gyroscope", Gyroscope.class);
    }
}
