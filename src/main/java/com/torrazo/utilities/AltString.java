package com.torrazo.utilities;

import org.apache.commons.lang3.StringUtils;

/**
 * String helpers.
 */
public class AltString {

   public static boolean stringIsInt(String str) {
      try {
         // A leading sign is accepted. Surrounding blanks and null give false, since nothing is
         // trimmed.
         Integer.parseInt(str);
         return true;
      } catch (NumberFormatException e) {
         return false;
      }
   }

   public static int stringToInt(String str) {
      // Throws NumberFormatException wherever stringIsInt gives false.
      return Integer.parseInt(str);
   }

   /**
    * @return true for a string that is not blank
    */
   public static boolean aintBlank(String str) {
      return StringUtils.isNotBlank(str);
   }
}
