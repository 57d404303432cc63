/*
 * Single-input factory with twelve streams: the inherited INPUT plus the eleven added here. Every
 * one must be bound in the curry, or makeBufferContainer fails.
 */
package com.solrivia.jonglasoundcandy.factory.nibble.factory;

import com.solrivia.jonglasoundcandy.factory.nibble.streams.StreamTokens;

//PHASEVOCODER INPUT DBGAIN DBLOW DBHI FREQLOW FREQHI WARPSHAPE HARMADD PITCHSEMITONES LOWFREQ HIFREQ DBTHRESHFAC
public class PhaseVocoder extends SingleInputNibbleFactory {

    /**
     * Runs after the superclass constructor, so INPUT is already in the set; each name below adds
     * one more required stream.
     */
    public PhaseVocoder() {
        streamNameClassClosures.add(StreamTokens.DBGAIN);
        streamNameClassClosures.add(StreamTokens.DBLOW);
        streamNameClassClosures.add(StreamTokens.DBHI);
        streamNameClassClosures.add(StreamTokens.FREQLOW);
        streamNameClassClosures.add(StreamTokens.FREQHI);
        streamNameClassClosures.add(StreamTokens.WARPSHAPE);
        streamNameClassClosures.add(StreamTokens.HARMADD);
        streamNameClassClosures.add(StreamTokens.PITCHSEMITONES);
        streamNameClassClosures.add(StreamTokens.LOWFREQ);
        streamNameClassClosures.add(StreamTokens.HIFREQ);
        streamNameClassClosures.add(StreamTokens.DBTHRESHFAC);
    }
}
