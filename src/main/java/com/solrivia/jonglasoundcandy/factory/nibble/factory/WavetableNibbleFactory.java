/*
 * Base for wavetable factories; it adds MULT, ADD and FREQUENCY to an otherwise empty stream set,
 * so all three need curry bindings.
 */
package com.solrivia.jonglasoundcandy.factory.nibble.factory;

import com.solrivia.jonglasoundcandy.factory.nibble.streams.StreamTokens;

public abstract class WavetableNibbleFactory<T> extends NoInputNibbleFactory<T> {
    public WavetableNibbleFactory() {
        streamNameClassClosures.add(StreamTokens.MULT);
        streamNameClassClosures.add(StreamTokens.ADD);
        streamNameClassClosures.add(StreamTokens.FREQUENCY);
    }
}
