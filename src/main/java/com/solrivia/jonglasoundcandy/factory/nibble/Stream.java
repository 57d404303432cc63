/*
 * Base for the named buffer slots on a native buffer container. setBufferContainer must be called
 * first; set then attaches a buffer's native handle to the slot, and get wraps the handle read
 * back from it.
 */
package com.solrivia.jonglasoundcandy.factory.nibble;

import com.solrivia.jonglasoundcandy.jscbuffer.JSCBuffer;

abstract public class
   Stream<T>
{
   protected BufferContainer<T> _bufferContainer;

   protected native T
   get(T bufferContainer);

   protected native void
   set(T bufferContainer,
       T val);


   public void
   setBufferContainer(BufferContainer<T> bufferContainer)
   {
      _bufferContainer = bufferContainer;
   }

   public void
   set(JSCBuffer<T> buffer)
   {
      set(_bufferContainer.getPointer(), buffer.nativeHandle);
   }

   public JSCBuffer<T>
   get()
   {
      // Each call wraps the handle in a new JSCBuffer, so two calls give two wrapper objects
      // around whatever handle the native side returns.
      return new JSCBuffer<T>(get(_bufferContainer.getPointer()));
   }

   public static class IncorrectPropertyException extends Exception
   {
      public IncorrectPropertyException(String message)
      {
         super(message);
      }
   }
}
