/*
 * Single-input filter factory taking four streams: INPUT, plus FREQUENCY, WIDTH and GAIN.
 */
package com.solrivia.jonglasoundcandy.factory.nibble.factory;

import com.solrivia.jonglasoundcandy.factory.nibble.streams.StreamTokens;

//BIQUAD  FREQUENCY WIDTH GAIN
public class Biquad<T> extends SingleInputNibbleFactory<T> {
    /**
     * The superclass constructor has already added INPUT before these three are added.
     */
    public Biquad() {
        streamNameClassClosures.add(StreamTokens.FREQUENCY);
        streamNameClassClosures.add(StreamTokens.WIDTH);
        streamNameClassClosures.add(StreamTokens.GAIN);
    }
}
