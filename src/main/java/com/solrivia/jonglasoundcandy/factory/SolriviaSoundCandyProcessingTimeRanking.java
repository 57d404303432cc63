/*
 * Holds a fixed ranking of candy classes, from most to least processing time, built once when the
 * class initializes. A class's rank is its index in the public list, so two candies can be
 * compared by indexOf. A class absent from the list yields -1.
 */
package com.solrivia.jonglasoundcandy.factory;

import com.solrivia.jonglasoundcandy.candies.Accelerometer;
import com.solrivia.jonglasoundcandy.candies.Biquad;
import com.solrivia.jonglasoundcandy.candies.Candy;
import com.solrivia.jonglasoundcandy.candies.Clip;
import com.solrivia.jonglasoundcandy.candies.Compander;
import com.solrivia.jonglasoundcandy.candies.Echo;
import com.solrivia.jonglasoundcandy.candies.Envelope;
import com.solrivia.jonglasoundcandy.candies.FFT;
import com.solrivia.jonglasoundcandy.candies.FixedBiquad;
import com.solrivia.jonglasoundcandy.candies.Gyroscope;
import com.solrivia.jonglasoundcandy.candies.Merger;
import com.solrivia.jonglasoundcandy.candies.Overdrive;
import com.solrivia.jonglasoundcandy.candies.PhaseVocoder;
import com.solrivia.jonglasoundcandy.candies.Reverb;
import com.solrivia.jonglasoundcandy.candies.Saw;
import com.solrivia.jonglasoundcandy.candies.SinOsc;
import com.solrivia.jonglasoundcandy.candies.Singleton;
import com.solrivia.jonglasoundcandy.candies.Smasher;
import com.solrivia.jonglasoundcandy.candies.Splitter;
import com.solrivia.jonglasoundcandy.candies.WhiteNoise;
import com.solrivia.jonglasoundcandy.candies.Pulse;
import com.solrivia.jonglasoundcandy.candies.Triangle;
import com.solrivia.jonglasoundcandy.candies.Gain;
import com.solrivia.jonglasoundcandy.candies.Limiter;

import java.util.ArrayList;
import java.util.List;

public class SolriviaSoundCandyProcessingTimeRanking {
	// list of classes of SoundCandyCandies ranked in decreasing order of required processing time
	public static final List<Class<? extends Candy>> solriviaSoundCandyProcessingTimeRanking;
	static {
		// An ArrayList keeps insertion order, and that order is the ranking; moving an add line
		// changes a class's rank.
		solriviaSoundCandyProcessingTimeRanking = new ArrayList<Class<? extends Candy>>();
		// Index 0, the costliest entry; for example, indexOf(Reverb.class) is 1 and
		// indexOf(Biquad.class) is 4.
		solriviaSoundCandyProcessingTimeRanking.add(PhaseVocoder.class);
		solriviaSoundCandyProcessingTimeRanking.add(Reverb.class);
		solriviaSoundCandyProcessingTimeRanking.add(FFT.class);
		solriviaSoundCandyProcessingTimeRanking.add(Echo.class);
		solriviaSoundCandyProcessingTimeRanking.add(Biquad.class);
		// Accelerometer and Gyroscope here are the native candies from the candies package, not
		// the fill factories of the same name.
		solriviaSoundCandyProcessingTimeRanking.add(Accelerometer.class);
		solriviaSoundCandyProcessingTimeRanking.add(Gyroscope.class);
		solriviaSoundCandyProcessingTimeRanking.add(Compander.class);
		solriviaSoundCandyProcessingTimeRanking.add(Gain.class);
		// FixedBiquad sits at index 9, five places below the Biquad candy.
		solriviaSoundCandyProcessingTimeRanking.add(FixedBiquad.class);
		solriviaSoundCandyProcessingTimeRanking.add(Limiter.class);
		solriviaSoundCandyProcessingTimeRanking.add(Envelope.class);
		solriviaSoundCandyProcessingTimeRanking.add(SinOsc.class);
		solriviaSoundCandyProcessingTimeRanking.add(Pulse.class);
		solriviaSoundCandyProcessingTimeRanking.add(Triangle.class);
		solriviaSoundCandyProcessingTimeRanking.add(WhiteNoise.class);
		solriviaSoundCandyProcessingTimeRanking.add(Saw.class);
		solriviaSoundCandyProcessingTimeRanking.add(Clip.class);
		solriviaSoundCandyProcessingTimeRanking.add(Overdrive.class);
		solriviaSoundCandyProcessingTimeRanking.add(Smasher.class);
		solriviaSoundCandyProcessingTimeRanking.add(Splitter.class);
		solriviaSoundCandyProcessingTimeRanking.add(Merger.class);
		// Singleton is the last of the 23 entries, at index 22, and so ranks as the cheapest.
		solriviaSoundCandyProcessingTimeRanking.add(Singleton.class);
	}

}
