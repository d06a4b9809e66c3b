/*
 * Holds a Pro flag in a lazily created shared instance; isPro reports false until setIsPro is
 * called, and reset returns the flag to unset.
 */
package com.torrazo.infrastructure.common;

public class QuartusPrime {
   private static QuartusPrime inst;
   Boolean value = null;

   public QuartusPrime() {
   }

   public void setIsPro(final boolean isPro) {
      value = isPro;
   }

   public void reset() {
      value = null;
   }

   // Unless set explicitly, this is not treated as Pro.
   public boolean isPro() {
      if (value == null) {
         value = false;
      }
      return value;
   }

   public static QuartusPrime instance() {
      if (inst == null) {
         inst = new QuartusPrime();
      }
      return inst;
   }

}
