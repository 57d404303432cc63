/*
 * Stream slot backed by native get and set calls; the static block loads the native library.
 */
package com.solrivia.jonglasoundcandy.factory.nibble;

public class
   Sgain<T>
   extends
   Stream<T>
{
   public Sgain(){}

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
