/*
 * Base for properties that hold text, so getKls on any subclass returns String.class.
 */
package com.solrivia.jonglasoundcandy.factory.fill;

public abstract class
   StringProperty<T>
   extends
   Property<T, String>
{
   @Override
   public
   void initiateClass()
   {
      _kls = String.class;
   }
}
