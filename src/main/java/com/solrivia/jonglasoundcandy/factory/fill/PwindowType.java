/*
 * Integer setting read and written by JNI methods on the buffer container; the static block loads
 * the native library before first use.
 */
package com.solrivia.jonglasoundcandy.factory.fill;

public class
   PwindowType <T>
   extends
   NativeIntegerProperty<T>
{
   public PwindowType() {}

   @Override
   protected native int
   get(T bufferContainer);

   @Override
   protected native void
   set(T bufferContainer,
       int freq);

   static
   {
      System.loadLibrary("jonglanativesoundcandy");
   }
}
