/*
 * Base for factories that read one stream; its constructor adds INPUT before any subclass
 * constructor runs.
 */
package com.solrivia.jonglasoundcandy.factory.nibble.factory;

import com.solrivia.jonglasoundcandy.factory.nibble.streams.StreamTokens;

public abstract class SingleInputNibbleFactory<T> extends NibbleParameterFactory<T> {
    public SingleInputNibbleFactory() {
        streamNameClassClosures.add(StreamTokens.INPUT);
    }
}
