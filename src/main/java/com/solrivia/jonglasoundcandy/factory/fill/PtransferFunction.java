/*
 * Text setting whose get and set are native calls on the buffer container; the static block loads
 * the native library when the class initialises.
 */
package com.solrivia.jonglasoundcandy.factory.fill;

public class
   PtransferFunction<T>
   extends
   NativeStringProperty<T>
{
   public PtransferFunction() {}

   @Override
   protected native String
   get(T bufferContainer);

   @Override
   protected native void
   set(T bufferContainer,
       String value);

   static
   {
      System.loadLibrary("jonglanativesoundcandy");
   }
}
