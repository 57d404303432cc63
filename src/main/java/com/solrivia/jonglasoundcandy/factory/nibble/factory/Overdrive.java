/*
 * Single-input factory with two streams, INPUT and AMOUNT, both bound through the curry.
 */
package com.solrivia.jonglasoundcandy.factory.nibble.factory;

import com.solrivia.jonglasoundcandy.factory.nibble.streams.StreamTokens;

//OVERDRIVE  INPUT AMOUNT
public class Overdrive extends SingleInputNibbleFactory {

    public Overdrive() {
        streamNameClassClosures.add(StreamTokens.AMOUNT);
    }
    
}
