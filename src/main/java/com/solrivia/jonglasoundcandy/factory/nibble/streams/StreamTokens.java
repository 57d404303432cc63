/*
 * Maps property names to Stream subclasses. BufferContainer.get takes one of these tokens and
 * instantiates its class reflectively to read that property. The tokens are static constants that
 * are built when the class loads. Each of the twenty tokens pairs a distinct name string with a
 * distinct class.
 */
package com.solrivia.jonglasoundcandy.factory.nibble.streams;

import com.solrivia.jonglasoundcandy.factory.NameClassClosure;

public class StreamTokens
{
    /**
     * Each class named here must keep an accessible no-argument constructor, since
     * BufferContainer.get creates it with newInstance.
     */
    public static final NameClassClosure<Stream> WIDTH = new NameClassClosure<Stream>("width", Swidth.class);
    public static final NameClassClosure<Stream> GAIN = new NameClassClosure<Stream>("gain", Sgain.class);
    public static final NameClassClosure<Stream> AMOUNT= new NameClassClosure<Stream>("amount", Samount.class);
    /**
     * Name strings are kept in mixed case, such as "dBgain", and do not always match the class
     * names letter for letter.
     */
    public static final NameClassClosure<Stream> DBGAIN = new NameClassClosure<Stream>("dBgain", SdBgain.class);
    public static final NameClassClosure<Stream> DBLOW = new NameClassClosure<Stream>("dBlow", SdBlow.class);
    public static final NameClassClosure<Stream> DBHI = new NameClassClosure<Stream>("dBhi", SdBhi.class);
    /**
     * FREQLOW and LOWFREQ are separate tokens with separate classes, and so are FREQHI and HIFREQ.
     */
    public static final NameClassClosure<Stream> FREQLOW = new NameClassClosure<Stream>("freqlow", Sfreqlow.class);
    public static final NameClassClosure<Stream> FREQHI = new NameClassClosure<Stream>("freqhi", Sfreqhi.class);
    public static final NameClassClosure<Stream> WARPSHAPE = new NameClassClosure<Stream>("warpshape", Swarpshape.class);
    public static final NameClassClosure<Stream> HARMADD = new NameClassClosure<Stream>("harmadd", Sharmadd.class);
    /**
     * This name uses an underscore, while its class is SpitchSemitones.
     */
    public static final NameClassClosure<Stream> PITCHSEMITONES = new NameClassClosure<Stream>("pitch_semitones", SpitchSemitones.class);
    public static final NameClassClosure<Stream> LOWFREQ = new NameClassClosure<Stream>("lowfreq", Slowfreq.class);
    public static final NameClassClosure<Stream> HIFREQ = new NameClassClosure<Stream>("hifreq", Shifreq.class);
    public static final NameClassClosure<Stream> DBTHRESHFAC = new NameClassClosure<Stream>("dBthreshfac", SdBthreshfac.class);
    public static final NameClassClosure<Stream> FREQUENCY = new NameClassClosure<Stream>("frequency", Sfrequency.class);
    /**
     * INPUT1, INPUT2 and INPUT are three separate properties, each bound to its own class.
     */
    public static final NameClassClosure<Stream> INPUT1 = new NameClassClosure<Stream>("input1", Sinput1.class);
    public static final NameClassClosure<Stream> INPUT2 = new NameClassClosure<Stream>("input2", Sinput2.class);
    public static final NameClassClosure<Stream> INPUT = new NameClassClosure<Stream>("input", Sinput.class);
    public static final NameClassClosure<Stream> MULT = new NameClassClosure<Stream>("mult", Smult.class);
    public static final NameClassClosure<Stream> ADD = new NameClassClosure<Stream>("add", Sadd.class);
}
