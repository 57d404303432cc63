/*
 * Float setting held natively: get and set hand the buffer container to JNI methods, and class
 * initialisation loads the native library.
 */
package com.solrivia.jonglasoundcandy.factory.fill;

public class
   PupdatePeriodicity <T>
   extends
   NativeFloatProperty<T>
{
   public PupdatePeriodicity() {}

   @Override
   protected native float
   get(T bufferContainer);

   @Override
   protected native void
   set(T bufferContainer,
       float value);

   static
   {
      System.loadLibrary("jonglanativesoundcandy");
   }
}
