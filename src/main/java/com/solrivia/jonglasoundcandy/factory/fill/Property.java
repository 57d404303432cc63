/*
 * Abstract base for one typed setting, with V the value type, tied to fill parameters of type T.
 * Each subclass reports V's class through initiateClass and implements get and the typed set; the
 * boxed and array set overloads fail unless a subclass overrides them.
 */
package com.solrivia.jonglasoundcandy.factory.fill;

public abstract class
   Property<T, V>
{
   protected Class<V> _kls;

   protected FillParameters<T> _fillParameters;

   public
   Property()
   {
      // The subclass hook runs inside this constructor, before the subclass's own field
      // initialisers, so the hook must not read subclass fields.
      initiateClass();
   }

   public void
   setFillParameters(FillParameters<T> fillParameters)
   {
      _fillParameters = fillParameters;
   }

   public Class<V>
   getKls()
   {
      return _kls;
   }

   abstract public V
   get();

   protected abstract void
   initiateClass();

   public abstract
   void set(V value) throws IncorrectPropertyException;

   /**
    * Each overload throws by default, and a subclass overrides only the one matching its value
    * type, so a mismatched call fails with IncorrectPropertyException.
    */
   public
   void set(Integer value) throws IncorrectPropertyException
   {
      throw new IncorrectPropertyException("This property is not an integer.");
   }

   public
   void set(String value) throws IncorrectPropertyException
   {
      throw new IncorrectPropertyException("This property is not a string.");
   }

   public
   void set(float[] value) throws IncorrectPropertyException
   {
      throw new IncorrectPropertyException("This property is not a float array.");
   }

   public
   void set(Float value) throws IncorrectPropertyException
   {
      throw new IncorrectPropertyException("This property is not a float.");
   }

   static public class IncorrectPropertyException extends Exception
   {
      public IncorrectPropertyException(String message)
      {
         super(message);
      }
   }

}
