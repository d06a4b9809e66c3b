/*
 * Checks how DevFamilyResolver settles family, device and speed grade from partial or conflicting
 * arguments, using the device database that DevFamilyManager loads. Each test builds a resolver
 * through resolve, which runs resolution before any getter is read. It then compares the three
 * results with assertResolved. The shared manager instance is reset once before all tests.
 */
package com.torrazo.infrastructure.devices.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrazo.infrastructure.devices.DevFamilyManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * DevFamilyResolver over the stand-in installation's device.db.
 */
class DevFamilyResolverTest {

   @BeforeAll
   static void open() {
      DevFamilyManager.resetInstance();
   }

   private static DevFamilyResolver resolve(String family, String device, String speed) {
      DevFamilyResolver resolver = new DevFamilyResolver(family, device, speed);
      // Resolution happens only here; the getters just report its results.
      resolver.runArgumentResolve();
      return resolver;
   }

   private static void assertResolved(DevFamilyResolver resolver, String family, String device, String speed) {
      assertEquals(family, resolver.getResolvedFamily());
      assertEquals(device, resolver.getResolvedDevice());
      assertEquals(speed, resolver.getResolvedSpeed());
   }

   @Test
   void deviceDecidesFamilyAndSpeed() {
      // The known part overrides the given family and speed, giving Kestrel II at grade 5.
      DevFamilyResolver resolver = resolve("Vireo", "KS40F672C5", "7");
      assertResolved(resolver, "Kestrel II", "KS40F672C5", "5");
      assertFalse(resolver.isDeviceFamilyDefault());
   }

   @Test
   void familyGivesItsFirstListedPart() {
      DevFamilyResolver resolver = resolve("Kestrel II", "Auto", "");
      assertResolved(resolver, "Kestrel II", "KS40F672C5", "5");
      assertTrue(resolver.isDeviceDefault());
   }

   @Test
   void familyKeepsAGivenSpeedAndDropsAPartOfAnotherFamily() {
      // An unlisted part becomes Unknown, while family and speed 8 stay.
      assertResolved(resolve("Vireo", "KS40F672C5X", "8"), "Vireo", "Unknown", "8");
      // A listed Vireo part outweighs family Osprey, and its grade 6 replaces 8.
      assertResolved(resolve("Osprey", "VR10F256C6", "8"), "Vireo", "VR10F256C6", "6");
   }

   @Test
   void speedGradeAloneKeepsTheDefaultFamily() {
      // An unmatched family falls back to Vireo, flagged as default, and the given speed is kept.
      DevFamilyResolver resolver = resolve("No Such Family", "", "3");
      assertResolved(resolver, "Vireo", "Unknown", "3");
      assertTrue(resolver.isDeviceFamilyDefault());
      assertFalse(resolver.isDeviceDefault());
   }

   @Test
   void nothingGivenResolvesToDefaults() {
      DevFamilyResolver resolver = resolve(null, null, null);
      assertResolved(resolver, "Vireo", "VR10F256C6", "6");
      assertTrue(resolver.isDeviceFamilyDefault());
      assertTrue(resolver.isDeviceDefault());
   }
}
