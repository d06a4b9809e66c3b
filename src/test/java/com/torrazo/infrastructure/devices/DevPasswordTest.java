/*
 * Checks how dev_password entries of quartus.ini affect which parts and families a
 * DevFamilyManagerFromDB lists, and how DevPasswordAction reads one semicolon-separated action
 * line into a level, an action and filters. PART_LINE pins family, device, speed grade,
 * temperature grade, a part trait and a version, while FAMILY_LINE names a family trait and a
 * version.
 */
package com.torrazo.infrastructure.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrazo.infrastructure.common.BuildNumber;
import com.torrazo.infrastructure.common.QuartusIni;
import com.torrazo.infrastructure.common.QuartusIniDb;
import com.torrazo.sopcmodel.util.Version;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * dev_password entries of quartus.ini, tried from behind their lock, and DevPasswordAction driven
 * with plain action lines.
 */
class DevPasswordTest {

   private static final String PART_LINE = "PART_LEVEL;LIST_PARTS;vireo;ANY;VR25;;6;ANY;;!LOW_POWER;Commercial;;;;;;181,,625,";
   private static final String FAMILY_LINE = "FAMILY_LEVEL;FAMILY_TRAIT;ANY;!NOT_LISTED;181,b,625,";

   @Test
   void wrongPasswordLeavesHiddenPartsHidden() {
      QuartusIniDb ini = new QuartusIniDb();
      ini.setValue("dev_password", "0123456789abcdef");
      ini.setValue("dev_password3", "not a password");
      // The entries are installed as the ini singleton before the manager is built, and the
      // finally block purges them so they never reach other tests.
      QuartusIni.setInstance(ini);
      try {
         DevFamilyManagerFromDB manager = new DevFamilyManagerFromDB();
         // Neither entry yields an action, so the listings match those of a manager without
         // passwords.
         assertTrue(manager.devPasswordForPart.isEmpty() && manager.devPasswordForFamily.isEmpty());
         assertEquals(List.of("VR10F256C6", "VR10F256I7", "VR25F484C6"), manager.getListedPartNames("Vireo"));
         assertEquals(List.of("Vireo"), manager.getListedDeviceFamilies());
      } finally {
         QuartusIni.purgeSingletons();
      }
   }

   @Test
   void partLevelLineGivesItsFilters() {
      DevPasswordAction action = new DevPasswordAction(PART_LINE);
      assertTrue(action.isPasswordValid() && action.isPartLevel() && action.isActionListParts());
      assertTrue(action.matchFamilyFilter("Vireo"));
      assertFalse(action.matchFamilyFilter("Kestrel II"));
      // Family and device names match without regard to case; package type and family variant,
      // which the line does not pin, accept any value.
      assertTrue(action.matchDeviceFilter("vr25"));
      assertFalse(action.matchDeviceFilter("VR10"));
      assertTrue(action.matchPackageTypeFilter("UBGA"));
      assertTrue(action.matchFamilyVariantFilter("anything"));
      assertTrue(action.matchSpeedGradeFilter("6"));
      assertFalse(action.matchSpeedGradeFilter("7"));
      assertTrue(action.matchTemperatureGradeFilter("COMMERCIAL"));
      // The trait filter !LOW_POWER is inverted: a part passes only when it lacks LOW_POWER.
      assertTrue(action.matchPartTraitFilter(List.of("NOT_LISTED")));
      assertFalse(action.matchPartTraitFilter(List.of("LOW_POWER")));
   }

   @Test
   void familyLevelLineGivesItsTrait() {
      DevPasswordAction action = new DevPasswordAction(FAMILY_LINE);
      assertTrue(action.isPasswordValid() && action.isFamilyLevel() && action.isActionModifyFamilyTrait());
      // The leading ! is stripped from the trait and recorded as the inverted flag.
      assertEquals("NOT_LISTED", action.getFamilyTrait());
      assertTrue(action.isFamilyTraitInverted());
      assertTrue(action.matchFamilyPasswordFilter("Kestrel II", Version.create("18.1"), BuildNumber.create("625")));
      // The family field ANY admits Kestrel II, but release 18.0 fails the version filter.
      assertFalse(action.matchFamilyPasswordFilter("Kestrel II", Version.create("18.0"), BuildNumber.create("625")));
   }

   @Test
   void linesWithTooFewFieldsAreNotValid() {
      assertFalse(new DevPasswordAction("PART_LEVEL;LIST_PARTS;vireo").isPasswordValid());
      assertFalse(new DevPasswordAction("FAMILY_LEVEL;FAMILY_TRAIT;ANY;NOT_LISTED").isPasswordValid());
      // The version field must keep its trailing comma: 181,,625 without it makes the line
      // invalid.
      assertFalse(new DevPasswordAction("FAMILY_LEVEL;FAMILY_TRAIT;ANY;NOT_LISTED;181,,625").isPasswordValid());
      // An unknown level word makes the line invalid even with enough fields.
      assertFalse(new DevPasswordAction("OTHER_LEVEL;LIST_PARTS;a;b;c;d;e;f;g;h;i;j;k;l;m;n;181,,625,").isPasswordValid());
   }

   @Test
   void versionFilterNeedsSameReleaseAndBuildReached() {
      DevPasswordAction action = new DevPasswordAction(PART_LINE);
      // Worked from these asserts: the release must be exactly 18.1, not 18, 18.1.2 or 19.1, and
      // the build must be 625 or later.
      assertTrue(action.matchVersionFilter(Version.create("18.1"), BuildNumber.create("625")));
      assertTrue(action.matchVersionFilter(Version.create("18.1"), BuildNumber.create("700")));
      assertFalse(action.matchVersionFilter(Version.create("18.1.2"), BuildNumber.create("700")));
      assertFalse(action.matchVersionFilter(Version.create("18.1"), BuildNumber.create("600")));
      assertFalse(action.matchVersionFilter(Version.create("19.1"), BuildNumber.create("625")));
      assertFalse(action.matchVersionFilter(Version.create("18"), BuildNumber.create("625")));
   }

   @Test
   void oddLengthPasswordDecryptsToNothing() {
      // An odd number of characters gives the empty string rather than an error.
      assertEquals("", new DevPasswordDecrypt().decrypt("abc"));
   }
}
