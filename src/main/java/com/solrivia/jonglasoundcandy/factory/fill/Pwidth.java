/*
 * Float setting accessed by native get and set on the buffer container, with the native library
 * loaded during class initialisation.
 */
package com.solrivia.jonglasoundcandy.factory.fill;

public class
   Pwidth <T>
   extends
   NativeFloatProperty<T>
{
   public Pwidth() {}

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
