/*
 * Owns one native buffer container handle of type T, created in the constructor and released by
 * destroy. The static get builds a stream for a named slot and reads its buffer from a container.
 * Callers must call destroy before dropping the object, since finalize throws for an undestroyed
 * one.
 */
package com.solrivia.jonglasoundcandy.factory.nibble;

import com.solrivia.jonglasoundcandy.jscbuffer.JSCBuffer;

public class
   BufferContainer<T>
{
   private T _bufferContainer;

   public boolean isDestroyed;

   public
   BufferContainer()
   {
      isDestroyed = false;
      _bufferContainer = create();
   }

   public T
   getPointer()
   {
      return _bufferContainer;
   }

   public
   void destroy()
   {
      // The flag is set before the native release, so it reads true even if the native call then
      // throws.
      isDestroyed = true;
      destroy(_bufferContainer);
   }

   @Override
   protected void finalize() throws Throwable
   {
      if (! isDestroyed)
      {
         throw new RuntimeException("Finalizing non-destroyed bufferContainer");
      }
      super.finalize();
   }

   private native T
   create();

   private native void
   destroy(T bufferContainer);

   static
   {
      System.loadLibrary("jonglanativesoundcandy");
   }

   static public <T> JSCBuffer<T> get(String CandyIndex, BufferContainer<T> bufferContainer)
   {
      Stream<T> stream = StreamTokens.<T>makeStream(CandyIndex);
      stream.setBufferContainer(bufferContainer);
      return stream.get();
   }
}
