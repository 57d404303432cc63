/*
 * Buffer slot whose handle is read and attached through JNI methods; class initialisation loads
 * the native library.
 */
package com.solrivia.jonglasoundcandy.factory.nibble;

public class
   Sharmadd<T>
   extends
   Stream<T>
{
   public Sharmadd(){}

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
