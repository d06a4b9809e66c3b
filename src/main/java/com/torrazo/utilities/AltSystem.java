package com.torrazo.utilities;

/**
 * Access to the process environment.
 */
public class AltSystem {

   public static String getenv(String name) {
      // Gives null when the variable is not set.
      return System.getenv(name);
   }

   public static void exit(int status) {
      // Does not return.
      System.exit(status);
   }
}
