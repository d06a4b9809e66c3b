/*
 * Builds two families with devices, resources and a default family in a DevWriteableFamilyManager,
 * installs it as the DevFamilyManager singleton and reads everything back through the read
 * interface. Both singletons are cleared after the test so the written families never reach other
 * tests.
 */
package com.torrazo.infrastructure.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Families and devices added to a copy of device_empty.db, then read back through DevFamilyManager.
 */
class DevWriteableFamilyManagerTest {

   @AfterEach
   void reset() {
      DevFamilyManager.resetInstance();
      DevWriteableFamilyManager.setInstance(null);
   }

   @Test
   void readsBackWhatWasAdded() {
      DevWriteableFamilyManager writeable = new DevWriteableFamilyManager();
      writeable.addFamily(new DevFamily("heron", List.of("Heron", "HRN"), List.of("HAS_HPS")));
      // Null alias and trait lists are accepted; the family then goes by its first argument,
      // egret.
      writeable.addFamily(new DevFamily("egret", null, null));
      DevFamilyDevices heronDevices = new DevFamilyDevices();
      heronDevices.addDevice("HRN100", "2", List.of());
      heronDevices.addDevice("HRN100ES", "3", List.of("NOT_LISTED"));
      writeable.addDeviceFamilyDevices("Heron", heronDevices);
      DevFamilyDevices egretDevices = new DevFamilyDevices();
      egretDevices.addDevice("EG20", "1", List.of());
      writeable.addDeviceFamilyDevices("egret", egretDevices);
      // The count is keyed by the third argument, LABs, as the resource map read back shows.
      writeable.addResourceForPartWithCount("HRN100", "lab", "LABs", 800);
      writeable.addResourceForPartWithCount("EG20", "lab", "LABs", 200);
      writeable.setDefaultFamily("Heron");

      DevFamilyManager.setInstance(writeable);
      IDevFamilyManager manager = DevFamilyManager.getInstance();

      assertEquals(List.of("HRN100", "HRN100ES"), manager.getPartNames("Heron"));
      assertEquals(List.of("EG20"), manager.getPartNames("egret"));
      // An Unknown family is appended after the added ones, but it is left out of the listed
      // families.
      assertEquals(List.of("Heron", "egret", "Unknown"), manager.getDeviceFamilies());
      assertEquals("egret", manager.getFamilyFromPart("EG20"));
      assertEquals(List.of("Heron", "egret"), manager.getListedDeviceFamilies());
      assertEquals("Heron", manager.getDefaultFamily());
      assertEquals("Heron", manager.getPreferredName("HRN"));
      // INSTALLED is reported even though only HAS_HPS was given.
      assertTrue(manager.getTraits("HRN").containsAll(List.of("HAS_HPS", "INSTALLED")));
      // HRN100ES carries NOT_LISTED and is missing from the listed parts.
      assertEquals(List.of("HRN100"), manager.getListedPartNames("HRN"));
      assertEquals("3", manager.getSpeedGradeOfPart("Heron", "HRN100ES"));
      assertEquals(Map.of("LABs", 800), manager.getPartResourcesAndCounts("HRN100"));
      assertEquals(Integer.valueOf(200), manager.getPartResourceCount("EG20", "LABs"));
      // another wrapper delegates to the same manager
      assertEquals(List.of("EG20"), new DevWriteableFamilyManager().getPartNames("egret"));
   }
}
