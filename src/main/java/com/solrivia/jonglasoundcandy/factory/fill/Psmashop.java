/*
 * Integer setting read and written by native methods on a buffer container; the native library
 * loads when the class first initialises.
 */
package com.solrivia.jonglasoundcandy.factory.fill;

public class
   Psmashop <T>
   extends
   NativeIntegerProperty<T>
{
   public Psmashop() {}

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
