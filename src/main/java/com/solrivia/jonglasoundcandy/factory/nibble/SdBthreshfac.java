/*
 * Stream slot backed by native get and set on the buffer container; class initialisation loads the
 * native library.
 */
package com.solrivia.jonglasoundcandy.factory.nibble;

public class
   SdBthreshfac<T>
   extends
   Stream<T>
{
   public SdBthreshfac(){}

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
