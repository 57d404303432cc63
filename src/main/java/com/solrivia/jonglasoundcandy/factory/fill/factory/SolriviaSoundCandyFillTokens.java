/*
 * Maps each fill token string to a class whose no-argument constructor yields the factory for that
 * token. That factory's makeFillParameters then reads and checks the matching JSON fill object.
 * The map is filled once, when the class initializes, and is read by key; a token with no entry
 * gives null from get.
 */
package com.solrivia.jonglasoundcandy.factory.fill.factory;

import java.util.HashMap;

public class SolriviaSoundCandyFillTokens {

	/**
	 * Keys are exact, case-sensitive strings, so "fft" does not find the FFT entry.
	 */
	public static final HashMap<String, Class<? extends JSONFillParameterFactory>>tokenToFillFactoryClassMap;
	
	
	static {
		// Each put uses a fully qualified class name because the candies package and this package
		// both declare classes with names such as Accelerometer and Gyroscope.
		tokenToFillFactoryClassMap = new HashMap<String, Class<? extends JSONFillParameterFactory>>();
		tokenToFillFactoryClassMap.put("FFT", com.solrivia.jonglasoundcandy.candies.FFT.class);
		tokenToFillFactoryClassMap.put("PhaseVocoder", com.solrivia.jonglasoundcandy.factory.fill.factory.PhaseVocoder.class);
		tokenToFillFactoryClassMap.put("Compander", com.solrivia.jonglasoundcandy.factory.fill.factory.Compander.class);
		tokenToFillFactoryClassMap.put("Overdrive", com.solrivia.jonglasoundcandy.factory.fill.factory.Overdrive.class);
		// Clip, Overdrive and Merger register no properties, so their fill objects must be empty
		// JSON objects to pass key validation.
		tokenToFillFactoryClassMap.put("Clip", com.solrivia.jonglasoundcandy.factory.fill.factory.Clip.class);
		tokenToFillFactoryClassMap.put("Singleton", com.solrivia.jonglasoundcandy.factory.fill.factory.Singleton.class);
		// A second put with the same token would replace the first, so each token maps to exactly
		// one class.
		tokenToFillFactoryClassMap.put("MicrophoneIn", com.solrivia.jonglasoundcandy.factory.fill.factory.MicrophoneIn.class);
		tokenToFillFactoryClassMap.put("Smasher", com.solrivia.jonglasoundcandy.factory.fill.factory.Smasher.class);
		tokenToFillFactoryClassMap.put("SpeakerOut", com.solrivia.jonglasoundcandy.factory.fill.factory.SpeakerOut.class);
		tokenToFillFactoryClassMap.put("Envelope", com.solrivia.jonglasoundcandy.factory.fill.factory.Envelope.class);
		tokenToFillFactoryClassMap.put("SinOsc", com.solrivia.jonglasoundcandy.candies.SinOsc.class);
		tokenToFillFactoryClassMap.put("Biquad", com.solrivia.jonglasoundcandy.factory.fill.factory.Biquad.class);
		tokenToFillFactoryClassMap.put("FixedBiquad", com.solrivia.jonglasoundcandy.factory.fill.factory.FixedBiquad.class);
		tokenToFillFactoryClassMap.put("AudioFileIn", com.solrivia.jonglasoundcandy.factory.fill.factory.AudioFileIn.class);
		tokenToFillFactoryClassMap.put("Reverb", com.solrivia.jonglasoundcandy.factory.fill.factory.Reverb.class);
		tokenToFillFactoryClassMap.put("Echo", com.solrivia.jonglasoundcandy.factory.fill.factory.Echo.class);
		tokenToFillFactoryClassMap.put("AudioFileOut", com.solrivia.jonglasoundcandy.factory.fill.factory.AudioFileOut.class);
		tokenToFillFactoryClassMap.put("WhiteNoise", com.solrivia.jonglasoundcandy.candies.WhiteNoise.class);
		tokenToFillFactoryClassMap.put("Splitter", com.solrivia.jonglasoundcandy.candies.Splitter.class);
		tokenToFillFactoryClassMap.put("Merger", com.solrivia.jonglasoundcandy.factory.fill.factory.Merger.class);
		tokenToFillFactoryClassMap.put("Saw", com.solrivia.jonglasoundcandy.candies.Saw.class);
		// Both sensor tokens resolve to LiveInput subclasses, so their fill objects need exactly
		// the SAMPLERATE and MODE keys.
		tokenToFillFactoryClassMap.put("Accelerometer", com.solrivia.jonglasoundcandy.factory.fill.factory.Accelerometer.class);
		tokenToFillFactoryClassMap.put("Gyroscope", com.solrivia.jonglasoundcandy.factory.fill.factory.Gyroscope.class);
	}
	
}
