/*
 * Buffer slot accessed by native get and set on a container; the native library loads when the
 * class initialises.
 */
package com.solrivia.jonglasoundcandy.factory.nibble;

public class
   Sfrequency<T>
   extends
   Stream<T>
{
   public Sfrequency(){}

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
