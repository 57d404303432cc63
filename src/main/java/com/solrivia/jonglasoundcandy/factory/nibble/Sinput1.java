/*
 * Stream slot backed by JNI get and set on the buffer container, with the native library loaded at
 * class initialisation.
 */
package com.solrivia.jonglasoundcandy.factory.nibble;

public class
   Sinput1<T>
   extends
   Stream<T>
{
   public Sinput1(){}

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
