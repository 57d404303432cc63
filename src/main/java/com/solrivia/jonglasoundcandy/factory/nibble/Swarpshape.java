/*
 * Buffer slot whose native get and set read and attach a handle on the container; the static block
 * loads the native library.
 */
package com.solrivia.jonglasoundcandy.factory.nibble;

public class
   Swarpshape<T>
   extends
   Stream<T>
{
   public Swarpshape(){}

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
