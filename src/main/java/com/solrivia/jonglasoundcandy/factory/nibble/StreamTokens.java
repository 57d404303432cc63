/*
 * Maps the names of buffer slots to new Stream objects: makeStream compares its argument against
 * each constant in turn with equals. It returns a fresh instance of the matching class, or throws
 * IllegalArgumentException when none matches. BufferContainerFactory and BufferContainer.get both
 * reach a slot only through this lookup.
 */
package com.solrivia.jonglasoundcandy.factory.nibble;

public class StreamTokens 
{
   // general
   public final static String ADD = "add";
   public final static String AMOUNT = "amount";
   public final static String DBGAIN = "dBgain";
   public final static String DBHI = "dBhi";
   public final static String DBLOW = "dBlow";
   public final static String DBTHRESHFAC = "dBthreshfac";
   public final static String FREQHI = "freqhi";
   public final static String FREQLOW = "freqlow";
   public final static String FREQUENCY = "frequency";
   /**
    * Some names, such as gain and width, also appear among the property tokens; the two tables are
    * separate and build different classes.
    */
   public final static String GAIN = "gain";
   public final static String HARMADD = "harmadd";
   public final static String HIFREQ = "hifreq";
   public final static String INPUT = "input";
   public final static String INPUT1 = "input1";
   public final static String INPUT2 = "input2";
   public final static String LOWFREQ = "lowfreq";
   public final static String MULT = "mult";
   public final static String PITCHSEMITONES = "pitchSemitones";
   public final static String WARPSHAPE = "warpshape";
   public final static String WIDTH = "width";


   /**
    * The caller chooses T to match its BufferContainer<T>. Matching is case-sensitive, so "Input"
    * fails while "input" succeeds.
    */
   static public <T> Stream<T> makeStream(String which)
   {
      // A null name matches no branch, because equals on a constant with null is false, so it
      // reaches the throw.
      Stream<T> newStream;
      // general
      if (ADD.equals(which))
         newStream = new Sadd<T>();
      else if (AMOUNT.equals(which))
         newStream = new Samount<T>();
      else if (DBGAIN.equals(which)) 
         newStream = new SdBgain<T>();
      else if (DBHI.equals(which))
         newStream = new SdBhi<T>();
      else if (DBLOW.equals(which))
         newStream = new SdBlow<T>();
      else if (DBTHRESHFAC.equals(which))
         newStream = new SdBthreshfac<T>();
      else if (FREQHI.equals(which))
         newStream = new Sfreqhi<T>();
      else if (FREQLOW.equals(which))
         newStream = new Sfreqlow<T>();
      else if (FREQUENCY.equals(which))
         newStream = new Sfrequency<T>();
      else if (GAIN.equals(which))
         newStream = new Sgain<T>();
      else if (HARMADD.equals(which))
         newStream = new Sharmadd<T>();
      else if (HIFREQ.equals(which))
         newStream = new Shifreq<T>();
      else if (INPUT.equals(which))
         newStream = new Sinput<T>();
      else if (INPUT1.equals(which))
         newStream = new Sinput1<T>();
      else if (INPUT2.equals(which))
         newStream = new Sinput2<T>();
      else if (LOWFREQ.equals(which))
         newStream = new Slowfreq<T>();
      else if (MULT.equals(which))
         newStream = new Smult<T>();
      else if (PITCHSEMITONES.equals(which))
         newStream = new SpitchSemitones<T>();
      else if (WARPSHAPE.equals(which))
         newStream = new Swarpshape<T>();
      else if (WIDTH.equals(which))
         newStream = new Swidth<T>();
      else
         throw new IllegalArgumentException("cannot make stream for " + which);
      // Each call returns a new, unshared instance that still needs setBufferContainer before its
      // get or set is used.
      return newStream;
   }
}
