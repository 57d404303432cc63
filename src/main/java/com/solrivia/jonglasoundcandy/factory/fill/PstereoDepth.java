/*
 * Float setting stored in native code: get and set pass the buffer container to JNI methods, and
 * the static block loads the library first.
 */
package com.solrivia.jonglasoundcandy.factory.fill;

public class
   PstereoDepth <T>
   extends
   NativeFloatProperty<T>
{
   public PstereoDepth() {}

   @Override
   protected native float
   get(T bufferContainer);

   @Override
   protected native void
   set(T bufferContainer,
       float freq);

   static
   {
      System.loadLibrary("jonglanativesoundcandy");
   }
}
