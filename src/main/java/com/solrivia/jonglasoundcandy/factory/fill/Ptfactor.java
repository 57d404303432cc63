/*
 * Float setting read and written through native methods on the buffer container; the native
 * library is loaded during class initialisation.
 */
package com.solrivia.jonglasoundcandy.factory.fill;

public class
   Ptfactor<T>
   extends
   NativeFloatProperty<T>
{
   public Ptfactor() {}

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
