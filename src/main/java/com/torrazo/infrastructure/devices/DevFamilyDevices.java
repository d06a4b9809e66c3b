package com.torrazo.infrastructure.devices;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DevFamilyDevices associates device names with traits that they support.
 */
public class DevFamilyDevices {

   private Set<String> displayPartNames;
   private Set<String> debugPartNames;
   private Map<String, String> speedGradesByPart;
   private Map<String, Set<String>> traitsByPart;

   /**
    * Construct a new instance of device family devices.
    */
   public DevFamilyDevices() {
      // Starts with empty mutable collections so addDevice can be called at once.
      this(new HashSet<String>(), new HashMap<String, String>(), new HashMap<String, Set<String>>());
   }

   /**
    * Construct a new instance of device family devices.
    *
    * @param partNames   A set of valid display part names for this family.
    * @param speedGrades A map of part names to their speed grades.
    * @param map         A map of part names to the traits each part supports.
    */
   public DevFamilyDevices(final Collection<String> partNames,
           final Map<String, String> speedGrades,
           final Map<String, Set<String>> map) {
      // The inputs are copied, so later changes to the caller's collections are not seen; a null
      // argument throws here.
      displayPartNames = new HashSet<>(partNames);
      speedGradesByPart = new HashMap<>(speedGrades);
      traitsByPart = new HashMap<>(map);
      // Debug part names start empty and are filled only through setDebugPartNames.
      debugPartNames = new HashSet<>();
   }

   /**
    * Add a device to this device family.
    *
    * @param partName   The name of the new device.
    * @param speedGrade The speed grade of the new device.
    * @param traits     The traits of the new device.
    */
   public void addDevice(final String partName, final String speedGrade, final Collection<String> traits) {
      displayPartNames.add(partName);
      speedGradesByPart.put(partName, speedGrade);
      // A repeat call for the same part replaces its speed grade and traits rather than merging
      // them.
      traitsByPart.put(partName, new HashSet<>(traits));
   }

   /**
    * Check if partName is one of the display or debug part names in this family.
    *
    * @param partName The part name to check.
    *
    * @return true if partName is a valid part name in this family.
    */
   public boolean isValidPartName(final String partName) {
      // Debug parts count as valid even though getPartNames and getAllPartNames never list them.
      return displayPartNames.contains(partName) || debugPartNames.contains(partName);
   }

   /**
    * Return true if the specified part supports the specified trait.
    *
    * @param partName The name of the part.
    * @param trait    The name of the trait.
    *
    * @return true if partName supports the specified trait
    */
   public boolean supportsTrait(final String partName, final String trait) {
      boolean result = false;

      if (traitsByPart.containsKey(partName)) {
         // A part with no traits entry gives false instead of throwing.
         result = traitsByPart.get(partName).contains(trait);
      }

      return result;
   }

   /**
    * Get all traits for a specific part.
    *
    * @param partName The part.
    *
    * @return A collection of traits for a part.
    */
   public Collection<String> getPartTraits(final String partName) {
      Collection<String> result = null;

      if (traitsByPart.containsKey(partName)) {
         // Returns the stored set itself, so changes by the caller alter this object's trait data.
         result = traitsByPart.get(partName);
      } else {
         // Unknown parts get an immutable empty list, so callers must not try to add to the
         // result.
         result = Collections.emptyList();
      }

      return result;
   }

   /**
    * Get a list of valid part names.
    *
    * @return A list of valid part names.
    */
   public List<String> getPartNames() {
      List<String> parts = new ArrayList<>();
      for (String part : displayPartNames) {
         // Parts marked with the NOT_LISTED trait are hidden here but still returned by
         // getAllPartNames.
         if (!supportsTrait(part, "NOT_LISTED")) {
            parts.add(part);
         }
      }

      return parts;
   }

   /**
    * Get a list of all display part names.
    *
    * @return A list of all display part names.
    */
   public List<String> getAllPartNames() {
      return new ArrayList<>(displayPartNames);
   }

   /**
    * Get the speed grade for the specified part.
    *
    * @param partName The name of the part.
    * @return The speed grade of the part, or an empty string if it is unknown.
    */
   public String getSpeedGrade(final String partName) {
      String result = "";

      if (speedGradesByPart.containsKey(partName)) {
         result = speedGradesByPart.get(partName);
      }

      return result;
   }

   /**
    * Set the set of display part names for this device family.
    *
    * @param displayPartNames the displayPartNames to set
    */
   public void setDisplayPartNames(final Set<String> displayPartNames) {
      // Unlike the constructor, the setters keep the caller's collection itself, so later changes
      // by the caller show through.
      this.displayPartNames = displayPartNames;
   }


   /**
    * Set the set of debug part names for this device family.
    *
    * @param debugPartNames the debugPartNames to set
    */
   public void setDebugPartNames(final Set<String> debugPartNames) {
      this.debugPartNames = debugPartNames;
   }

   /**
    * Set the speed grade map for this device family.
    *
    * @param speedGradesByPart the speedGradesByPart to set
    */
   public void setSpeedGradeByPart(final Map<String, String> speedGradesByPart) {
      this.speedGradesByPart = speedGradesByPart;
   }

   /**
    * Set the traits for this device family.
    *
    * @param traitsByPart the traitsByPart to set
    */
   public void setTraitsByPart(final Map<String, Set<String>> traitsByPart) {
      this.traitsByPart = traitsByPart;
   }
}
