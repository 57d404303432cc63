/*
 * Float setting whose value lives in native code, reached through JNI get and set; the static
 * block loads the library first.
 */
package com.solrivia.jonglasoundcandy.factory.fill;

public class
   PwetGainDB <T>
   extends
   NativeFloatProperty<T>
{
   public PwetGainDB() {}

   @Override
   protected native float
   get(T bufferContainer);

   @Override
   protected native void
   set(T bufferContainer,
       float freq);

   static
   {
      System.loadLibrary("jonglanativesoundcandy");
   }
}
