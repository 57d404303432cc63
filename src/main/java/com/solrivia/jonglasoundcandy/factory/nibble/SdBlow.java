/*
 * Buffer slot accessed by JNI get and set on a container; the native library is loaded at class
 * initialisation.
 */
package com.solrivia.jonglasoundcandy.factory.nibble;

public class
   SdBlow<T>
   extends
   Stream<T>
{
   public SdBlow(){}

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
