/*
 * Buffer slot whose native methods read and attach a buffer handle; the static block loads the
 * native library first.
 */
package com.solrivia.jonglasoundcandy.factory.nibble;

public class
   Sfreqhi<T>
   extends
   Stream<T>
{
   public Sfreqhi(){}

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
