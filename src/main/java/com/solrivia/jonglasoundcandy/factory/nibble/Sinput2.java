/*
 * Buffer slot whose native methods read and attach a handle on the container; the native library
 * loads when the class initialises.
 */
package com.solrivia.jonglasoundcandy.factory.nibble;

public class
   Sinput2<T>
   extends
   Stream<T>
{
   public Sinput2(){}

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
