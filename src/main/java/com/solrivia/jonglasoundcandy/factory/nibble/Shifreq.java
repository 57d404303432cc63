/*
 * Stream slot read and written by native methods on the buffer container; the static block loads
 * the native library first.
 */
package com.solrivia.jonglasoundcandy.factory.nibble;

public class
   Shifreq<T>
   extends
   Stream<T>
{
   public Shifreq(){}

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
