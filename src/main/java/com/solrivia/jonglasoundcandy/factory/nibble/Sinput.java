/*
 * Buffer slot accessed by native get and set on a container; the static block loads the library.
 */
package com.solrivia.jonglasoundcandy.factory.nibble;

public class
   Sinput<T>
   extends
   Stream<T>
{
   public Sinput(){}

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
