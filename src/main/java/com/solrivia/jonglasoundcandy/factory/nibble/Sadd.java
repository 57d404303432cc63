/*
 * Buffer slot whose native get and set read and attach a buffer handle on a container; the static
 * block loads the native library.
 */
package com.solrivia.jonglasoundcandy.factory.nibble;

public class
   Sadd<T>
   extends
   Stream<T>
{
   public Sadd(){}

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
