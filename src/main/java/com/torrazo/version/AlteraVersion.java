package com.torrazo.version;

/**
 * The product's version and build number; unstamped they hold their placeholder tokens.
 */
public enum AlteraVersion {
   VERSION("__VERSION__"),
   /**
    * BuildNumber reads this placeholder as 0 until it is stamped.
    */
   BUILD_NUMBER("__BUILD_NUMBER__");

   private final String value;

   private AlteraVersion(String value) {
      this.value = value;
   }

   @Override
   public String toString() {
      // Gives the value, not the constant's name.
      return value;
   }
}
