/*
 * Buffer slot backed by native get and set on the container; class initialisation loads the
 * library.
 */
package com.solrivia.jonglasoundcandy.factory.nibble;

public class
   Smult<T>
   extends
   Stream<T>
{
   public Smult(){}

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
