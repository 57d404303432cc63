/*
 * Maps the speaker-output and microphone-input tokens to new candy instances, after first letting
 * any registered delegates answer.
 */
package com.solrivia.jonglasoundcandy.factory;

import com.solrivia.jonglasoundcandy.candies.AudioCandy;
import com.solrivia.jonglasoundcandy.candies.MicrophoneCandy;
import com.solrivia.jonglasoundcandy.candies.SpeakerCandy;

public class SolriviaSoundCandyAndroidTokens<T> extends TokenHolder<T> {
    public static final String SPEAKEROUT = "SpeakerOut";
    public static final String MICROPHONEIN = "MicrophoneIn";

    public AudioCandy<T> makeCandy(String type) {
	    // A name that a delegate resolves is returned as is, so only names no delegate matched
	    // reach the checks below.
	    AudioCandy<T> candy = super.makeCandy(type);

	    if (candy == null) {
            // The constant is the receiver, so a null type falls through to null instead of
            // throwing.
            if (SPEAKEROUT.equals(type)) {
                candy = new SpeakerCandy<T>();
            }
            else if (MICROPHONEIN.equals(type)) {
                candy = new MicrophoneCandy<T>();
            }
            else {
                candy = null;
            }
	    }

		return candy;
    }
}
