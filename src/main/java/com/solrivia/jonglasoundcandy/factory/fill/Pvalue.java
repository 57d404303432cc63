/*
 * Float setting read and written through native methods taking the buffer container; the native
 * library loads when the class initialises.
 */
package com.solrivia.jonglasoundcandy.factory.fill;

public class
   Pvalue<T>
   extends
   NativeFloatProperty<T>
{
   public Pvalue() {}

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
