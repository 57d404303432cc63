/*
 * Reads and writes an integer setting on a native buffer container through JNI methods, loading
 * the native library when the class initialises.
 */
package com.solrivia.jonglasoundcandy.factory.fill;

public class
   PsampleRate<T>
   extends
   NativeIntegerProperty<T>
{
   public PsampleRate() {}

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
