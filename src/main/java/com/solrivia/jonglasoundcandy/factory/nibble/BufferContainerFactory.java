/*
 * Builds a native buffer container and fills its named slots from earlier results. For each key in
 * curry, the key picks the stream slot, its value names an entry in candies, and that entry's
 * buffer is set into the slot.
 */
package com.solrivia.jonglasoundcandy.factory.nibble;

import jalnetec.CurryEntry;

import com.solrivia.jonglasoundcandy.jscbuffer.JSCBuffer;

import java.util.Map;

public class
   BufferContainerFactory<T>
{
   private static
   JSCBuffer
   getJ(Map<String, CurryEntry> candies,
             Map<String, String> curry,
             String key)
      throws SolriviaSoundNibblerException
   {
      // The checks run in this order so the message tells whether the slot name or the referenced
      // entry is missing.
      if (! curry.containsKey(key))
         throw new SolriviaSoundNibblerException(
            "Cannot find " + key + " in curry."
         );
      if (! candies.containsKey(curry.get(key)))
         throw new SolriviaSoundNibblerException(
            "Cannot find previous definition of " + curry.get(key)
            + " in candies."
         );
      return candies.get(curry.get(key)).buffer;
   }

   public BufferContainerFactory(){}

   public
   BufferContainer<T> makeBufferContainer(
      Map<String, CurryEntry> candies,
      Map<String, String>   curry
   )
      throws SolriviaSoundNibblerException
   {
      BufferContainer<T> bufferContainer = new BufferContainer<T>();

      for (String key : curry.keySet())
      {
         // An unknown key makes makeStream throw IllegalArgumentException rather than
         // SolriviaSoundNibblerException.
         Stream stream = StreamTokens.makeStream(key);
         stream.setBufferContainer(bufferContainer);
         stream.set(getJ(candies, curry, key));
      }

      return bufferContainer;
   }

   public static class SolriviaSoundNibblerException extends Exception
   {
      private SolriviaSoundNibblerException(String message)
      {
         super(message);
      }
   }
}
