/*
 * Stream slot read and written through native calls on a container; the static block loads the
 * native library first.
 */
package com.solrivia.jonglasoundcandy.factory.nibble;

public class
   Slowfreq<T>
   extends
   Stream<T>
{
   public Slowfreq(){}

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
