/*
 * Integer setting whose get and set are JNI calls taking the buffer container; the static block
 * loads the native library before first use.
 */
package com.solrivia.jonglasoundcandy.factory.fill;

public class
   PstartAfterNSamples<T>
   extends
   NativeIntegerProperty<T>
{
   public PstartAfterNSamples() {}

   @Override
   protected native int
   get(T bufferContainer);

   @Override
   protected native void
   set(T bufferContainer,
       int value);

   static
   {
      System.loadLibrary("jonglanativesoundcandy");
   }
}
