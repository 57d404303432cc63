/*
 * Base for factories that read two streams; its constructor adds INPUT1 and INPUT2, which every
 * curry must bind.
 */
package com.solrivia.jonglasoundcandy.factory.nibble.factory;

import com.solrivia.jonglasoundcandy.factory.nibble.streams.StreamTokens;

public abstract class TwoInputNibbleFactory<T> extends NibbleParameterFactory<T> {
    public TwoInputNibbleFactory() {
        streamNameClassClosures.add(StreamTokens.INPUT1);
        streamNameClassClosures.add(StreamTokens.INPUT2);
    }
}
