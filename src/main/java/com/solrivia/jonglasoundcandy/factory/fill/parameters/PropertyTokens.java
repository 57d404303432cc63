/*
 * Defines one shared constant per fill parameter, each pairing a lookup name with the Property
 * subclass that reads and writes it. Factories add these constants to their lists, and
 * FillParameters.get builds the paired class by reflection, so each class named here needs an
 * accessible no-arg constructor. The name strings mix camelCase and snake_case, so any code
 * matching them must use them exactly as written.
 */
package com.solrivia.jonglasoundcandy.factory.fill.parameters;

import com.solrivia.jonglasoundcandy.factory.NameClassClosure;

public class PropertyTokens { 

	/**
	 * Backed by the Java field maxDuration, not native storage, so no native call is made.
	 */
	public static final NameClassClosure<Property> MAXDURATION
    = new NameClassClosure<Property>(
        "maxDuration",
        PmaxDuration.class);

    /**
     * Added by SpeakerOut's constructor together with SAMPLERATE.
     */
    public static final NameClassClosure<Property> UPDATEPERIODICITY
    = new NameClassClosure<Property>(
        "updatePeriodicity",
        PupdatePeriodicity.class);

    /**
     * Added by both the SpeakerOut and Wavetable constructors.
     */
    public static final NameClassClosure<Property> SAMPLERATE
    = new NameClassClosure<Property>(
        "sampleRate",
        PsampleRate.class);

    /**
     * Native float; added by the Wavetable constructor.
     */
    public static final NameClassClosure<Property> INITIALPHASE
    = new NameClassClosure<Property>(
        "initialPhase",
        PinitialPhase.class);

    /**
     * Native int; added by the Wavetable constructor alongside SAMPLERATE and INITIALPHASE.
     */
    public static final NameClassClosure<Property> NREPEATS
    = new NameClassClosure<Property>(
        "nRepeats",
        PnRepeats.class);

    /**
     * Native int property.
     */
    public static final NameClassClosure<Property> ENDIANNESS
    = new NameClassClosure<Property>(
        "endianness",
        Pendianness.class);

    public static final NameClassClosure<Property> STARTAFTERNSAMPLES
    = new NameClassClosure<Property>(
        "startAfterNSamples",
        PstartAfterNSamples.class);

    /**
     * Native int property.
     */
    public static final NameClassClosure<Property> NCHANNELS
    = new NameClassClosure<Property>(
        "nChannels",
        PnChannels.class);

    /**
     * Native string; PfileName does not touch the FillParameters.fileName field.
     */
    public static final NameClassClosure<Property> FILENAME
    = new NameClassClosure<Property>(
        "fileName",
        PfileName.class);

    /**
     * ATTACK and RELEASE map to native float properties.
     */
    public static final NameClassClosure<Property> ATTACK
    = new NameClassClosure<Property>(
        "attack",
        Pattack.class);

    public static final NameClassClosure<Property> RELEASE
    = new NameClassClosure<Property>(
        "release",
        Prelease.class);

    public static final NameClassClosure<Property> TRANSFER_FUNCTION
    = new NameClassClosure<Property>(
        "transfer_function",
        PtransferFunction.class);

    /**
     * ADDITIONAL_GAIN through OUTGAIN all map to native float properties, each class redeclaring
     * its own native accessors.
     */
    public static final NameClassClosure<Property> ADDITIONAL_GAIN
    = new NameClassClosure<Property>(
        "additional_gain",
        PadditionalGain.class);

    public static final NameClassClosure<Property> INITIAL_GAIN
    = new NameClassClosure<Property>(
        "initial_gain",
        PinitialGain.class);

    public static final NameClassClosure<Property> DELAY
    = new NameClassClosure<Property>(
        "delay",
        Pdelay.class);

    public static final NameClassClosure<Property> INGAIN
    = new NameClassClosure<Property>(
        "in_gain",
        PinGain.class);

    public static final NameClassClosure<Property> OUTGAIN
    = new NameClassClosure<Property>(
        "out_gain",
        PoutGain.class);

    /**
     * DELAYS, DECAYS and POINTS map to native float-array properties whose set passes the whole
     * array to native code.
     */
    public static final NameClassClosure<Property> DELAYS
    = new NameClassClosure<Property>(
        "delays",
        Pdelays.class);

    public static final NameClassClosure<Property> DECAYS
    = new NameClassClosure<Property>(
        "decays",
        Pdecays.class);

    public static final NameClassClosure<Property> POINTS
    = new NameClassClosure<Property>(
        "points",
        Ppoints.class);

    /**
     * FILTERTYPE and FILTTYPE below are separate tokens with different names and classes, each
     * bound to its own native int accessors; setting one does not go through the other.
     */
    public static final NameClassClosure<Property> FILTERTYPE
    = new NameClassClosure<Property>(
        "filter_type",
        PfilterType.class);

    /**
     * FREQ and GAIN map to native float properties.
     */
    public static final NameClassClosure<Property> FREQ
    = new NameClassClosure<Property>(
        "freq",
        Pfreq.class);

    public static final NameClassClosure<Property> WIDTH
    = new NameClassClosure<Property>(
        "width",
        Pwidth.class);

    public static final NameClassClosure<Property> GAIN
    = new NameClassClosure<Property>(
        "gain",
        Pgain.class);

    /**
     * Backed by the Java field quality; no native call is made.
     */
    public static final NameClassClosure<Property> QUALITY
    = new NameClassClosure<Property>(
        "quality",
        Pquality.class);

    public static final NameClassClosure<Property> N
    = new NameClassClosure<Property>(
        "N",
        PN.class);

    /**
     * Native int property.
     */
    public static final NameClassClosure<Property> FRAMES_PER_SEC
    = new NameClassClosure<Property>(
        "frames_per_sec",
        PframesPerSec.class);

    public static final NameClassClosure<Property> FILTTYPE
    = new NameClassClosure<Property>(
        "filttype",
        Pfilttype.class);

    public static final NameClassClosure<Property> TFACTOR
    = new NameClassClosure<Property>(
        "tfactor",
        Ptfactor.class);

    public static final NameClassClosure<Property> WINDOW_TYPE
    = new NameClassClosure<Property>(
        "window_type",
        PwindowType.class);

    /**
     * The only token the Splitter constructor adds; native int.
     */
    public static final NameClassClosure<Property> CHANOFFSET
    = new NameClassClosure<Property>(
        "chanOffset",
        PchanOffset.class);

    /**
     * REVERBERANCE, HFDAMPING, ROOMSCALE and PREDELAYMS map to native float properties.
     */
    public static final NameClassClosure<Property> REVERBERANCE
    = new NameClassClosure<Property>(
        "reverberance",
        Preverberance.class);

    public static final NameClassClosure<Property> HFDAMPING
    = new NameClassClosure<Property>(
        "hf_damping",
        PhfDamping.class);

    public static final NameClassClosure<Property> ROOMSCALE
    = new NameClassClosure<Property>(
        "room_scale",
        ProomScale.class);

    public static final NameClassClosure<Property> STEREODEPTH
    = new NameClassClosure<Property>(
        "stereo_depth",
        PstereoDepth.class);

    public static final NameClassClosure<Property> PREDELAYMS
    = new NameClassClosure<Property>(
        "pre_delay_ms",
        PpreDelayMS.class);

    public static final NameClassClosure<Property> WETGAINDB
    = new NameClassClosure<Property>(
        "wet_gain_dB",
        PwetGainDB.class);

    public static final NameClassClosure<Property> VALUE
    = new NameClassClosure<Property>(
        "value",
        Pvalue.class);

    public static final NameClassClosure<Property> SMASHOP
    = new NameClassClosure<Property>(
        "smashop",
        Psmashop.class);

    /**
     * Backed by the Java field audioFormat; like QUALITY and MAXDURATION, its property makes no
     * native call.
     */
    public static final NameClassClosure<Property> AUDIOFORMAT
    = new NameClassClosure<Property>(
        "audioFormat",
        PaudioFormat.class);

    /**
     * Native int property.
     */
    public static final NameClassClosure<Property> MODE
    = new NameClassClosure<Property>(
        "mode",
        Pmode.class);
}
