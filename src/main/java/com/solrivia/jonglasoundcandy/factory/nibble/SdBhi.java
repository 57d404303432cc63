/*
 * Stream slot whose handle is read and attached through native calls; the static block loads the
 * native library.
 */
package com.solrivia.jonglasoundcandy.factory.nibble;

public class
   SdBhi<T>
   extends
   Stream<T>
{
   public SdBhi(){}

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
