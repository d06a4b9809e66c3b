/*
 * Queries a fresh DevFamilyManager singleton, rebuilt before each test from the installation's
 * device database, about families, parts, traits and per-part details. Family lookups accept
 * display names and aliases without regard to case. Names that resolve to nothing give the family
 * Unknown, and unknown parts give Unknown or null depending on the query.
 */
package com.torrazo.infrastructure.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * DevFamilyManager over the stand-in installation's device.db.
 */
class DevFamilyManagerTest {

   private IDevFamilyManager manager;

   @BeforeEach
   void open() {
      // Resetting first keeps a manager installed by another test, such as a writeable one, out of
      // these checks.
      DevFamilyManager.resetInstance();
      manager = DevFamilyManager.getInstance();
   }

   @Test
   void listsFamiliesAndTheDefault() {
      assertTrue(manager.getDeviceFamilies().containsAll(List.of("Vireo", "Kestrel II", "Osprey")));
      // Kestrel II is NOT_LISTED and Osprey is not installed
      assertEquals(List.of("Vireo"), manager.getListedDeviceFamilies());
      assertEquals("Vireo", manager.getDefaultFamily());
      // Kestrel 2 is an alias of Kestrel II; being NOT_LISTED does not stop the family counting as
      // installed.
      assertTrue(manager.isInstalledFamily("Kestrel 2"));
      assertFalse(manager.isInstalledFamily("Osprey"));
      assertFalse(manager.isInstalledFamily("No Such Family"));
   }

   @Test
   void resolvesFamilyNames() {
      assertEquals("Vireo", manager.getPreferredName("Vireo LP"));
      assertEquals("Kestrel II", manager.getPreferredName("kestrel"));
      assertEquals("Osprey", manager.getPreferredName("Osprey"));
      assertEquals("Unknown", manager.getPreferredName("No Such Family"));
      assertTrue(manager.isValidDeviceFamily("OSP"));
      assertFalse(manager.isValidDeviceFamily("No Such Family"));
      assertTrue(manager.isUnknownFamily("No Such Family"));
      assertTrue(manager.isUnknownFamily(""));
      assertFalse(manager.isUnknownFamily("VR"));
      assertEquals("Kestrel II", manager.getDeviceFamily("Kestrel 2").getDisplayName());
      // True when the first family resolves to the same family as any name in the array: vireo
      // matches VR, and the unknown entry is passed over.
      assertTrue(manager.checkFamilyEquivalence("VR", new String[] {"No Such Family", "vireo"}));
      assertFalse(manager.checkFamilyEquivalence("VR", new String[] {"Osprey"}));
      // Two names that both resolve to Unknown are not equivalent.
      assertFalse(manager.checkFamilyEquivalence("No Such Family", new String[] {"No Such Family"}));
   }

   @Test
   void listsPartsLeavingOutHiddenOnes() {
      // getPartNames counts the hidden VR25F484C6ES among the four parts, while getListedPartNames
      // drops it.
      assertEquals(4, manager.getPartNames("VR").size());
      assertEquals(List.of("VR10F256C6", "VR10F256I7", "VR25F484C6"), manager.getListedPartNames("Vireo"));
      assertTrue(manager.getPartNames("No Such Family").isEmpty());
      // A hidden part is still a valid part of its family.
      assertTrue(manager.isValidPartName("Vireo", "VR25F484C6ES"));
      assertFalse(manager.isValidPartName("Vireo", "KS40F672C5"));
      assertEquals("Kestrel II", manager.getFamilyFromPart("KS40F672C5"));
      assertEquals("Unknown", manager.getFamilyFromPart("NOPART"));
   }

   @Test
   void readsTraits() {
      assertTrue(manager.getTraits().containsAll(List.of("NOT_LISTED", "HAS_HPS", "SUPPORTS_PR", "LOW_POWER")));
      assertTrue(manager.isValidDeviceFamilyTrait("HAS_HPS"));
      assertTrue(manager.getTraits("Kestrel 2").containsAll(List.of("NOT_LISTED", "HAS_HPS")));
      assertEquals(List.of("SUPPORTS_PR"), manager.getTraits("Vireo"));
      assertTrue(manager.getDeviceFamily("Kestrel II").supportsTrait("HAS_HPS"));
      assertEquals(List.of("LOW_POWER"), manager.getPartTraits("VR10F256I7"));
      // This part carries NOT_LISTED and is the one missing from getListedPartNames.
      assertEquals(List.of("NOT_LISTED"), manager.getPartTraits("VR25F484C6ES"));
   }

   @Test
   void readsPartDetails() {
      assertEquals("7", manager.getSpeedGradeOfPart("Vireo", "VR10F256I7"));
      assertNull(manager.getSpeedGradeOfPart("Vireo", "unknown"));
      // The base device comes back in lower case: vr25 for part VR25F484C6.
      assertEquals("vr25", manager.getBaseDeviceOfPart("VR25F484C6"));
      // OP5's base device is blank
      assertEquals("Unknown", manager.getBaseDeviceOfPart("OP5U169C8"));
      assertEquals("Unknown", manager.getBaseDeviceOfPart("Unknown"));
      assertEquals(Map.of("LABs", 2500, "DSP Blocks", 100, "RAM Blocks", 200),
              manager.getPartResourcesAndCounts("VR25F484C6"));
      assertEquals(Integer.valueOf(4000), manager.getPartResourceCount("KS40F672C5", "LABs"));
      // A resource the part does not have gives null rather than 0.
      assertNull(manager.getPartResourceCount("KS40F672C5", "DSP Blocks"));
      assertTrue(manager.isValidResourceForPart("VR10F256C6", "DSP Blocks"));
      assertFalse(manager.isValidResourceForPart("OP5U169C8", "LABs"));
   }

   @Test
   void familiesEqualByDisplayNameAndTraitsHashAlike() {
      DevFamily heron = new DevFamily("heron", List.of("Heron"), List.of("HAS_HPS"));
      DevFamily renamed = new DevFamily("heron_2", List.of("Heron"), List.of("HAS_HPS"));
      // Equality ignores the first argument: both families have display name Heron and trait
      // HAS_HPS, and they hash alike, so the set keeps one.
      assertEquals(heron, renamed);
      assertEquals(1, new HashSet<>(List.of(heron, renamed)).size());
   }
}
