/*
 * Resolves the general token names to fresh candy instances through one chain of exact string
 * comparisons. Registered delegates are asked first, and the constants below are tried only when
 * none of them answers. An unmatched or null name yields null, so an enclosing TokenHolder can go
 * on to its next delegate.
 */
package com.solrivia.jonglasoundcandy.factory;

import com.solrivia.jonglasoundcandy.candies.Biquad;
import com.solrivia.jonglasoundcandy.candies.Clip;
import com.solrivia.jonglasoundcandy.candies.Compander;
import com.solrivia.jonglasoundcandy.candies.Echo;
import com.solrivia.jonglasoundcandy.candies.Envelope;
import com.solrivia.jonglasoundcandy.candies.FFT;
import com.solrivia.jonglasoundcandy.candies.FixedBiquad;
import com.solrivia.jonglasoundcandy.candies.Merger;
import com.solrivia.jonglasoundcandy.candies.Overdrive;
import com.solrivia.jonglasoundcandy.candies.PCMFileIn;
import com.solrivia.jonglasoundcandy.candies.PhaseVocoder;
import com.solrivia.jonglasoundcandy.candies.Reverb;
import com.solrivia.jonglasoundcandy.candies.Saw;
import com.solrivia.jonglasoundcandy.candies.SinOsc;
import com.solrivia.jonglasoundcandy.candies.Singleton;
import com.solrivia.jonglasoundcandy.candies.Smasher;
import com.solrivia.jonglasoundcandy.candies.Splitter;
import com.solrivia.jonglasoundcandy.candies.WhiteNoise;
import com.solrivia.jonglasoundcandy.candies.Mp3FileIn;
import com.solrivia.jonglasoundcandy.candies.FileEncoderCandy;
import com.solrivia.jonglasoundcandy.candies.AudioCandy;

public class SolriviaSoundCandyTokens<T> extends TokenHolder<T> {
    /**
     * These strings are the lookup keys; matching is exact and case-sensitive, so "sinosc" or
     * "Sinosc" resolves to nothing.
     */
    public static final String AUDIOFILEIN = "AudioFileIn";
    public static final String AUDIOFILEOUT = "AudioFileOut";
    public static final String BIQUAD = "Biquad";
	public static final String CLIP = "Clip";
	public static final String COMPANDER = "Compander";
	public static final String ECHO = "Echo";
	public static final String ENVELOPE = "Envelope";
	public static final String FFT = "FFT";
    public static final String FIXEDBIQUAD = "FixedBiquad";
	public static final String MERGER = "Merger";
    public static final String OVERDRIVE = "Overdrive";
	public static final String PCMFILEIN = "PCMFileIn";
    public static final String PHASEVOCODER = "PhaseVocoder";
	public static final String REVERB = "Reverb";
    public static final String SAW = "Saw";
	public static final String SINGLETON = "Singleton";
    public static final String SINOSC = "SinOsc";
    public static final String SMASHER = "Smasher";
	public static final String SPLITTER = "Splitter";
	public static final String WHITENOISE = "WhiteNoise";

    public AudioCandy<T> makeCandy(String type) {
		// An instance built with no delegates, as inside AndroidCandies, gets null here and relies
		// on the chain below.
		AudioCandy<T> candy = super.makeCandy(type);

		if (candy == null) {
			// Putting the constant first keeps a null type from throwing NullPointerException.
			if (AUDIOFILEIN.equals(type)) {
				// The file-input token builds an Mp3FileIn, a class whose name differs from the
				// token.
				candy = new Mp3FileIn<T>();
			}
            else if (AUDIOFILEOUT.equals(type)) {
                // Likewise, the file-output token builds a FileEncoderCandy.
                candy = new FileEncoderCandy<T>();
            }
            else if (BIQUAD.equals(type)) {
                // Each call constructs a new object, so two lookups of the same name never share a
                // candy.
                candy = new Biquad<T>();
            }
			else if (CLIP.equals(type)) {
				candy = new Clip<T>();
			}
            else if (COMPANDER.equals(type)) {
                candy = new Compander<T>();
            }
			else if (ECHO.equals(type)) {
				candy = new Echo<T>();
			}
			else if (ENVELOPE.equals(type)) {
				candy = new Envelope<T>();
			}
			else if (FFT.equals(type)) {
				candy = new FFT<T>();
			}
            else if (FIXEDBIQUAD.equals(type)) {
                candy = new FixedBiquad<T>();
            }
			else if (MERGER.equals(type)) {
				candy = new Merger<T>();
			}
            else if (OVERDRIVE.equals(type)) {
                candy = new Overdrive<T>();
            }
			else if (PCMFILEIN.equals(type)) {
				candy = new PCMFileIn<T>();
			}
            else if (PHASEVOCODER.equals(type)) {
                candy = new PhaseVocoder<T>();
            }
			else if (REVERB.equals(type)) {
				candy = new Reverb<T>();
			}
            else if (SAW.equals(type)) {
                candy = new Saw<T>();
            }
			else if (SINGLETON.equals(type)) {
				candy = new Singleton<T>();
			}
            else if (SINOSC.equals(type)) {
                candy = new SinOsc<T>();
            }
            else if (SMASHER.equals(type)) {
                candy = new Smasher<T>();
            }
			else if (SPLITTER.equals(type)) {
				candy = new Splitter<T>();
			}
			else if (WHITENOISE.equals(type)) {
				candy = new WhiteNoise<T>();
			}
			else {
				// Null signals "not mine" to the caller's delegate loop rather than an error.
				candy = null;
			}
		}

		return candy;
    }
}
