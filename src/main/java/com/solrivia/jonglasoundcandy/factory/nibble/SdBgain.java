/*
 * Buffer slot read and written by native methods on the container; the native library loads when
 * the class initialises.
 */
package com.solrivia.jonglasoundcandy.factory.nibble;

public class
   SdBgain<T>
   extends
   Stream<T>
{
   public SdBgain(){}

   protected native T
   get(T bufferContainer);

   protected native void
   set(T bufferContainer,
       T val);

   static
   {
      System.loadLibrary("jonglanativesoundcandy");
   }
}
