package com.torrazo.utilities;

/**
 * Reads switches from a command line.
 */
public class AltArgs {

   private final String[] args;

   public AltArgs(String[] args) {
      this.args = args;
   }

   /**
    * --name (or -name) alone gives true; --name=value gives true for on, true or 1 and false
    * otherwise; a switch not given gives dflt.
    */
   public boolean getSwitchBoolean(String name, boolean dflt) {
      for (String arg : args) {
         // An argument without a leading dash gives null and never matches.
         String sw = arg.startsWith("--") ? arg.substring(2) : arg.startsWith("-") ? arg.substring(1) : null;
         if (name.equals(sw)) {
            return true;
         }
         // The = is part of the test, so a longer switch that starts with name is not taken.
         if (sw != null && sw.startsWith(name + "=")) {
            String value = sw.substring(name.length() + 1);
            // Example: --fast=yes gives false. The first matching argument wins and later repeats
            // are ignored.
            return value.equalsIgnoreCase("on") || value.equalsIgnoreCase("true") || value.equals("1");
         }
      }
      return dflt;
   }
}
