package com.torrazo.sopcmodel.util;

import com.torrazo.librarianinterfaces.IVersion;

/**
 * A dotted version such as 18.1 or 18.1b.
 */
public class Version implements IVersion {

   private final int[] numbers;

   private Version(int[] numbers) {
      this.numbers = numbers;
   }

   /**
    * Each dotted part's leading digits give one number; a part without digits gives 0.
    */
   public static Version create(String str) {
      // Example: 18.1b splits into 18 and 1b, giving [18, 1].
      String[] parts = str.split("\\.");
      int[] numbers = new int[parts.length];
      for (int i = 0; i < parts.length; i++) {
         // Keeps only the leading digits, so 1b gives 1 and a part with no leading digit gives
         // nothing.
         String digits = parts[i].replaceFirst("^(\\d*).*$", "$1");
         numbers[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
      }
      return new Version(numbers);
   }

   @Override
   public int[] getNumbers() {
      return numbers;
   }

   /**
    * Part by part, a missing part counting as 0.
    *
    * @return positive when a is newer, 0 when the same, negative when older
    */
   public static int compare(IVersion a, IVersion b) {
      int[] lhs = a.getNumbers();
      int[] rhs = b.getNumbers();
      // Example: 18.1 against 18.1.0 gives 0, since the missing third part counts as 0.
      for (int i = 0; i < Math.max(lhs.length, rhs.length); i++) {
         int diff = Integer.compare(i < lhs.length ? lhs[i] : 0, i < rhs.length ? rhs[i] : 0);
         if (diff != 0) {
            // Only the sign matters, and the first differing part decides it.
            return diff;
         }
      }
      return 0;
   }
}
