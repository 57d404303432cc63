/*
 * Stream slot whose handle is read and attached by JNI methods; the static block loads the native
 * library when the class initialises.
 */
package com.solrivia.jonglasoundcandy.factory.nibble;

public class
   SpitchSemitones<T>
   extends
   Stream<T>
{
   public SpitchSemitones(){}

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
