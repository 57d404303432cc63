/*
 * Maps the string names of settings to new property objects. The constants hold the accepted
 * names, and makeProperty compares its argument against each in turn, returning a fresh instance
 * of the matching class or throwing IllegalArgumentException. The result is built as a raw type,
 * so the T and V the caller asks for are not checked against the class chosen.
 */
package com.solrivia.jonglasoundcandy.factory.fill;

public class
   PropertyTokens
{
   /**
    * Names are matched case-sensitively with equals, so callers must pass them exactly as written;
    * for example "Gain" finds no match while "gain" does.
    */
   public final static String ADDITIONALGAIN = "additionalGain";
   public final static String ATTACK = "attack";
   public final static String DELAY = "delay";
   public final static String FREQ = "freq";
   public final static String GAIN = "gain";
   public final static String HFDAMPING = "hfDamping";
   public final static String INGAIN = "inGain";
   public final static String INITIALGAIN = "initialGain";
   public final static String INITIALPHASE = "initialPhase";
   public final static String OUTGAIN = "outGain";
   public final static String PREDELAYMS = "preDelayMS";
   public final static String RELEASE = "release";
   public final static String REVERBERANCE = "reverberance";
   public final static String ROOMSCALE = "roomScale";
   public final static String STEREODEPTH = "stereoDepth";
   public final static String TFACTOR = "tfactor";
   public final static String VALUE = "value";
   public final static String WETGAINDB = "wetGainDB";
   public final static String WIDTH = "width";
   public final static String UPDATEPERIODICITY = "updatePeriodicity";
   public final static String MAXDURATION = "maxDuration";
   public final static String CHANOFFSET = "chanOffset";
   public final static String ENDIANNESS = "endianness";
   public final static String FILTERTYPE = "filterType";
   /**
    * FILTTYPE and FILTERTYPE are distinct tokens that build distinct classes; neither is an alias
    * of the other.
    */
   public final static String FILTTYPE = "filttype";
   public final static String FRAMESPERSEC = "framesPerSec";
   public final static String MODE = "mode";
   /**
    * This token is a single upper-case letter, unlike the camel-case names around it.
    */
   public final static String N = "N";
   public final static String NCHANNELS = "nChannels";
   public final static String NREPEATS = "nRepeats";
   public final static String SAMPLERATE = "sampleRate";
   public final static String SMASHOP = "smashop";
   public final static String STARTAFTERNSAMPLES = "startAfterNSamples";
   public final static String WINDOWTYPE = "windowType";
   public final static String QUALITY = "quality";
   public final static String AUDIOFORMAT = "audioFormat";
   public final static String FILENAME = "fileName";
   public final static String TRANSFERFUNCTION = "transferFunction";
   public final static String DELAYS = "delays";
   public final static String DECAYS = "decays";
   public final static String POINTS = "points";

   /**
    * The caller picks T and V at the call site, for example Property<T, Float> p =
    * makeProperty(PropertyTokens.GAIN). Nothing here checks that V matches the class built, so
    * getKls on the result is the way to confirm the value type before calling set.
    */
   static public <T, V> Property<T, V> 
   makeProperty(String which)
   {
      // Declared raw so that one variable can hold every concrete class; the unchecked conversion
      // to Property<T, V> happens at the return.
      Property newProperty;
      // Tests run in the same order as the constants, so a new setting needs both a constant and a
      // branch. A null argument matches nothing, since equals on a constant with null returns
      // false, and reaches the final throw.
      if      (ADDITIONALGAIN.equals(which))
         newProperty = new PadditionalGain<T>();
      else if (ATTACK.equals(which))
         newProperty = new Pattack<T>();
      else if (DELAY.equals(which))
         newProperty = new Pdelay<T>();
      else if (FREQ.equals(which))
         newProperty = new Pfreq<T>();
      else if (GAIN.equals(which))
         newProperty = new Pgain<T>();
      else if (HFDAMPING.equals(which))
         newProperty = new PhfDamping<T>();
      else if (INGAIN.equals(which))
         newProperty = new PinGain<T>();
      else if (INITIALGAIN.equals(which))
         newProperty = new PinitialGain<T>();
      else if (INITIALPHASE.equals(which))
         newProperty = new PinitialPhase<T>();
      else if (OUTGAIN.equals(which))
         newProperty = new PoutGain<T>();
      else if (PREDELAYMS.equals(which))
         newProperty = new PpreDelayMS<T>();
      else if (RELEASE.equals(which))
         newProperty = new Prelease<T>();
      else if (REVERBERANCE.equals(which))
         newProperty = new Preverberance<T>();
      else if (ROOMSCALE.equals(which))
         newProperty = new ProomScale<T>();
      else if (STEREODEPTH.equals(which))
         newProperty = new PstereoDepth<T>();
      else if (TFACTOR.equals(which))
         newProperty = new Ptfactor<T>();
      else if (VALUE.equals(which))
         newProperty = new Pvalue<T>();
      else if (WETGAINDB.equals(which))
         newProperty = new PwetGainDB<T>();
      else if (WIDTH.equals(which))
         newProperty = new Pwidth<T>();
      else if (UPDATEPERIODICITY.equals(which))
         newProperty = new PupdatePeriodicity<T>();
      else if (MAXDURATION.equals(which))
         newProperty = new PmaxDuration<T>();
      else if (CHANOFFSET.equals(which))
         newProperty = new PchanOffset<T>();
      else if (ENDIANNESS.equals(which))
         newProperty = new Pendianness<T>();
      else if (FILTERTYPE.equals(which))
         newProperty = new PfilterType<T>();
      else if (FILTTYPE.equals(which))
         newProperty = new Pfilttype<T>();
      else if (FRAMESPERSEC.equals(which))
         newProperty = new PframesPerSec<T>();
      else if (MODE.equals(which))
         newProperty = new Pmode<T>();
      else if (N.equals(which))
         newProperty = new PN<T>();
      else if (NCHANNELS.equals(which))
         newProperty = new PnChannels<T>();
      else if (NREPEATS.equals(which))
         newProperty = new PnRepeats<T>();
      else if (SAMPLERATE.equals(which))
         newProperty = new PsampleRate<T>();
      else if (SMASHOP.equals(which))
         newProperty = new Psmashop<T>();
      else if (STARTAFTERNSAMPLES.equals(which))
         newProperty = new PstartAfterNSamples<T>();
      else if (WINDOWTYPE.equals(which))
         newProperty = new PwindowType<T>();
      else if (QUALITY.equals(which))
         newProperty = new Pquality<T>();
      else if (AUDIOFORMAT.equals(which))
         newProperty = new PaudioFormat<T>();
      else if (FILENAME.equals(which))
         newProperty = new PfileName<T>();
      else if (TRANSFERFUNCTION.equals(which))
         newProperty = new PtransferFunction<T>();
      else if (DELAYS.equals(which))
         newProperty = new Pdelays<T>();
      else if (DECAYS.equals(which))
         newProperty = new Pdecays<T>();
      else if (POINTS.equals(which))
         newProperty = new Ppoints<T>();
      else
         throw new IllegalArgumentException("cannot make property for " + which);
      // Every call returns a new instance with no fill parameters set; nothing is cached, so
      // setFillParameters on one instance does not affect another.
      return newProperty;
   }
}
