/*
 * Checks how BuildNumber parses dotted build strings and orders them, mostly through a helper that
 * parses two strings and compares them with compareBuildNum. The cases cover trailing zeros,
 * single suffix letters, tokens that are not numbers, null and placeholder input, and null
 * BuildNumber objects.
 */
package com.torrazo.infrastructure.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BuildNumberTest {

   private static int compare(String lhs, String rhs) {
      return BuildNumber.compareBuildNum(BuildNumber.create(lhs), BuildNumber.create(rhs));
   }

   @Test
   void ordersAndComparesBuildNumbers() {
      assertEquals(BuildNumber.NEWERTHAN, compare("18.0.1", "17.1.0"));
      assertEquals(BuildNumber.OLDERTHAN, BuildNumber.create("17.1.0").compareTo(BuildNumber.create("18.0.1")));
      // A missing trailing part counts as 0, so 1.2 and 1.2.0 are equal.
      assertTrue(BuildNumber.create("1.2").equals(BuildNumber.create("1.2.0")));
      assertFalse(BuildNumber.create("1.2").equals((BuildNumber) null));
   }

   @Test
   void suffixLetterCountsTheSameInEitherCase() {
      assertEquals(BuildNumber.SAMEAS, compare("3A", "3a"));
      // A single trailing letter ranks above the bare number, and letters rank among themselves
      // without regard to case: 3 < 3A = 3a < 3b.
      assertEquals(BuildNumber.NEWERTHAN, compare("3A", "3"));
      assertEquals(BuildNumber.OLDERTHAN, compare("3A", "3b"));
   }

   @Test
   void tokenThatIsNotANumberCountsAsZeroInItsPlace() {
      assertEquals(BuildNumber.SAMEAS, compare("1.x.2", "1.0.2"));
      assertEquals(BuildNumber.OLDERTHAN, compare("1.x.2", "1.0.3"));
      // The whole token 1dev counts as 0, so 0.1dev compares as 0.0, unlike the single letter of
      // 3A.
      assertEquals(BuildNumber.SAMEAS, compare("0.1dev", "0.0"));
   }

   @Test
   void nullAndPlaceholderBecomeZero() {
      assertEquals("0.0", BuildNumber.create(null).toString());
      // A string starting with the placeholder token gives the short string 0, dropping the .123
      // after it, while a real number keeps all three parts.
      assertEquals("0", BuildNumber.create("__BUILD_NUMBER__.123").getShortString());
      assertEquals("17.1.0", BuildNumber.create("17.1.0").getShortString());
      assertEquals(BuildNumber.SAMEAS, compare(null, "0"));
   }

   @Test
   void nullBuildNumberIsOlderThanAnyOther() {
      BuildNumber zero = BuildNumber.create("0");
      // A null BuildNumber object ranks below create("0"), whereas create(null) parses to 0.0 and
      // ranks equal to it.
      assertEquals(BuildNumber.OLDERTHAN, BuildNumber.compareBuildNum(null, zero));
      assertEquals(BuildNumber.NEWERTHAN, BuildNumber.compareBuildNum(zero, null));
      assertEquals(BuildNumber.SAMEAS, BuildNumber.compareBuildNum(null, null));
   }
}
