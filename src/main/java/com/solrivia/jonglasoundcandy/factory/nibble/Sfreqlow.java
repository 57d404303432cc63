/*
 * Stream slot read and written through JNI on the buffer container, with the native library loaded
 * at class initialisation.
 */
package com.solrivia.jonglasoundcandy.factory.nibble;

public class
   Sfreqlow<T>
   extends
   Stream<T>
{
   public Sfreqlow(){}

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
