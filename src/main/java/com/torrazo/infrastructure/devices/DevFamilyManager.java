package com.torrazo.infrastructure.devices;

import com.torrazo.utilities.log.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Shared device family manager that caches the answers of an underlying
 * IDevFamilyManager.
 */
public class DevFamilyManager implements IDevFamilyManager {

   /**
    * Lazily created and not synchronized, so concurrent first calls could each build a manager.
    */
   private static DevFamilyManager instance = null;

   public static IDevFamilyManager getInstance() {
      if (instance == null) {
         instance = new DevFamilyManager();
      }

      return instance;
   }

   public static void setInstance(final IDevFamilyManager devFamilyManager) {
      if (devFamilyManager != null) {
         // A supplied manager is wrapped in a caching DevFamilyManager, so callers always get
         // cached answers.
         instance = new DevFamilyManager(devFamilyManager);
      } else {
         instance = new DevFamilyManager();
      }
   }

   /**
    * Clear the shared instance so the next getInstance() creates a new one.
    */
   public static void resetInstance() {
      // Dropping the instance also drops every cache it holds.
      instance = null;
   }

   private String unknownDeviceName = null;
   private String autoDeviceName = null;
   private String defaultFamilyCache = null;
   private IDevFamilyManager manager = null;
   private IDevFamily unknownFamily = null;
   private Collection<String> deviceFamiliesCache = null;
   private Collection<String> listedDeviceFamiliesCache = null;
   private Collection<String> traitsCache = null;
   private Map<String, List<String>> partNameCache = new HashMap<>();
   private Map<String, List<String>> listedPartNameCache = new HashMap<>();
   private Map<String, Map<String, Integer>> partResourceCountCache = new HashMap<>();
   private Map<String, Boolean> installedFamilyCache = new HashMap<>();
   private Map<String, IDevFamily> deviceFamilyCache = new HashMap<>();
   private Map<String, Boolean> validTraitNameCache = new HashMap<>();
   private Map<String, Collection<String>> traitsByFamilyCache = new HashMap<>();
   private Map<String, Map<String, Boolean>> validPartNameByFamilyCache = new HashMap<>();
   private Map<String, Map<String, String>> speedGradesByFamily = new HashMap<>();
   private Map<String, String> partToBaseDeviceCache = new HashMap<>();
   private Map<String, Collection<String>> traitsByPartsCache = new HashMap<>();

   /**
    * Default constructor
    */
   private DevFamilyManager() {
      try {
         // The database-backed manager is tried first; any RuntimeException while building it is
         // logged and the writeable manager used instead.
         manager = new DevFamilyManagerFromDB();
      } catch (RuntimeException e) {
         LogUtils.getDebugLogger().log(Level.SEVERE,
                                       DevStrings.EXCEPTION_CREATING_DEV_FAMILY_MANAGER.
                                               toString(), e);

         // Fall back to a writeable family manager when the database cannot be loaded.
         manager = new DevWriteableFamilyManager();
      }
   }

   /**
    * Constructor using the given family manager.
    *
    * @param devFamilyManager The family manager to use internally.
    */
   private DevFamilyManager(final IDevFamilyManager devFamilyManager) {
      manager = devFamilyManager;
   }

   /**
    * Get the unknown device family.
    *
    * @return The unknown DevFamily object.
    */
   @Override
   public IDevFamily getUnknownDevFamily() {
      if (unknownFamily == null) {
         unknownFamily = manager.getUnknownDevFamily();
      }

      return unknownFamily;
   }

   /**
    * Returns true if familyName is unknown name.
    *
    * @param familyName The family name to check.
    *
    * @return true if familyName names the unknown family
    */
   @Override
   public boolean isUnknownFamily(final String familyName) {
      // Not cached; every call goes to the underlying manager.
      return manager.isUnknownFamily(familyName);
   }

   /**
    * Check if a familyName represents a family known by Quartus.
    *
    * @param familyName Family name.
    *
    * @return true if familyName represents a family known by Quartus
    */
   @Override
   public boolean isValidDeviceFamily(final String familyName) {
      // Depends on the underlying manager returning the literal "Unknown" for names it cannot
      // resolve.
      return !getPreferredName(familyName).equals("Unknown");
   }

   /**
    * Is the family described by the familyName installed on disk? An equivalent
    * (lexically different, same after resolving any aliases) family name will
    * give the same result.
    *
    * @param familyName The name to check.
    *
    * @return Return true if family is installed.
    */
   @Override
   public boolean isInstalledFamily(final String familyName) {

      // Cached by the exact name given, so aliases of one family each cost one lookup before they
      // are cached.
      Boolean result = installedFamilyCache.get(familyName);

      if (result == null) {
         result = manager.isInstalledFamily(familyName);
         // A cached result is never refreshed, so later installs or removals are not seen until
         // resetInstance().
         installedFamilyCache.put(familyName, result);
      }

      return result;
   }

   /**
    * Get the Object for a device family. Equivalent names of the family should
    * give the same result.
    *
    * @param familyName The name of the family of interest.
    *
    * @return IDevFamily for the family.
    */
   @Override
   public IDevFamily getDeviceFamily(final String familyName) {
      IDevFamily result = deviceFamilyCache.get(familyName);

      if (result == null) {
         result = manager.getDeviceFamily(familyName);
         // A null result is stored too, but the null check above means it is looked up again on
         // every call.
         deviceFamilyCache.put(familyName, result);
      }

      return result;
   }

   /**
    * This returns a sanitized family name for use in user interface or in a
    * saved project.
    * <p>
    * This method does not cache its result.
    *
    * @param familyName - The familyName to check
    *
    * @return - preferred name
    */
   @Override
   public String getPreferredName(
           final String familyName) {
      return manager.getPreferredName(familyName);
   }

   /**
    * Returns true if supported trait name
    *
    * @param trait The trait name to check.
    *
    * @return true if trait is a supported trait name
    */
   @Override
   public boolean isValidDeviceFamilyTrait(
           final String trait) {

      Boolean result = validTraitNameCache.get(trait);

      if (result == null) {
         result = manager.isValidDeviceFamilyTrait(trait);
         validTraitNameCache.put(trait, result);
      }

      return result;
   }

   /**
    * Get a list of the names of all known device families.
    *
    * @return a List of String objects representing the names of all known device
    * families
    */
   @Override
   public Collection<String> getDeviceFamilies() {
      if (deviceFamiliesCache == null) {
         deviceFamiliesCache = manager.getDeviceFamilies();
      }

      return deviceFamiliesCache;
   }

   /**
    * Get a list of the names of all known device families that should be
    * displayed by the UI.
    *
    * @return a Collection of String objects representing the names of all known
    * device families that should be displayed by the UI.
    */
   @Override
   public Collection<String> getListedDeviceFamilies() {
      if (listedDeviceFamiliesCache == null) {
         listedDeviceFamiliesCache = manager.getListedDeviceFamilies();
      }
      return listedDeviceFamiliesCache;
   }

   /**
    * Get a String describing the default device family. This is the family that
    * should be selected when a new project is created.
    *
    * @return String describing the default family
    */
   @Override
   public String getDefaultFamily() {
      if (defaultFamilyCache == null) {
         defaultFamilyCache = manager.getDefaultFamily();
      }

      return defaultFamilyCache;
   }

   /**
    * Return a list of all device traits supported by any family.
    *
    * @return a Collection of Strings representing traits supported by any family
    */
   @Override
   public Collection<String> getTraits() {
      if (traitsCache == null) {
         traitsCache = manager.getTraits();
      }

      return traitsCache;
   }

   /**
    * Determines the traits supported by a particular device family.
    *
    * @param familyName string name of the device family which this trait set
    *                   should be applied to.
    *
    * @return a Collection of Strings representing the traits supported by the
    * specified family of devices
    */
   @Override
   public Collection<String> getTraits(final String familyName) {
      Collection<String> collection = traitsByFamilyCache.get(familyName);

      if (collection == null) {
         collection = manager.getTraits(familyName);
         traitsByFamilyCache.put(familyName, collection);
      }

      return collection;
   }

   /**
    * Check if two families are equivalent by comparing their preferred names.
    *
    * @param familyName          the first family
    * @param otherFamilies       list of possible matching families
    *
    * @return true if familyName is compatible with any of the otherFamilies
    */
   @Override
   public boolean checkFamilyEquivalence(final String familyName,
                                         final String[] otherFamilies) {

      /*
       * If we don't understand the inputs just return false.
       */
      if (isUnknownFamily(familyName)) {
         // Gives false at once for an unknown first family, without looking at otherFamilies.
         return false;
      }

      /*
       * Search for an equivalent family.
       */
      String familyPreferredName = getPreferredName(familyName);
      for (String otherFamily : otherFamilies) {

         // If any are unknown then just keep searching.
         if (isUnknownFamily(otherFamily)) {
            continue;
         }

         // If they have the same preferred name then they are compatible.
         if (getPreferredName(otherFamily).equals(familyPreferredName)) {
            // Matching preferred names means compatible, however differently the names were
            // spelled.
            return true;
         }
      } // for loop

      return false;
   }

   /**
    * Test for whether a string is a valid part name for this family. Null
    * string and empty string are not allowed for familyName or partName.
    *
    * @param familyName familyName to which the part belongs
    * @param partName the part name of interest
    *
    * @return true if partName is the part name of one of this family's devices
    */
   @Override
   public boolean isValidPartName(final String familyName, final String partName) {
      Map<String, Boolean> familyInformation = validPartNameByFamilyCache.get(familyName);

      // The family map is created even for null or empty input, so a null family name becomes a
      // key.
      if (familyInformation == null) {
         familyInformation = new HashMap<>();
         validPartNameByFamilyCache.put(familyName, familyInformation);
      }

      Boolean result;
      if (familyName == null || partName == null || familyName.isEmpty() || partName.isEmpty()) {
         // Null or empty names are rejected here without being cached.
         result = false;
      } else {
         result = familyInformation.get(partName);
         if (result == null) {
            result = manager.isValidPartName(familyName, partName);
            familyInformation.put(partName, result);
         }
      }

      return result;
   }

   /**
    * Get a list of the part names for all known devices in the specified
    * family.
    *
    * @param familyName The family to look up.
    *
    * @return a List of Strings describing each part name
    */
   @Override
   public List<String> getPartNames(final String familyName) {
      String preferredName = getPreferredName(familyName);
      // Keyed by preferred name, so every alias of a family shares one cached list.
      List<String> list = partNameCache.get(preferredName);

      if (list == null) {
         if (preferredName.equalsIgnoreCase("Unknown")) {
            // Unknown families get an empty list without asking the underlying manager.
            list = new ArrayList<>();
         } else {
            list = manager.getPartNames(preferredName);
         }

         // The cached list is handed to every caller, so changing it changes later answers.
         partNameCache.put(preferredName, list);
      }

      return list;
   }

   /**
    * Get a list of the part names that should be displayed to the end user.
    *
    * @param familyName The family to look up.
    *
    * @return a List of Strings describing each part name for a family.
    */
   @Override
   public List<String> getListedPartNames(final String familyName) {
      String preferredName = getPreferredName(familyName);
      List<String> list = listedPartNameCache.get(preferredName);

      if (list == null) {
         // Unlike getPartNames, the unknown family is not special-cased here and goes to the
         // underlying manager.
         list = manager.getListedPartNames(preferredName);
         listedPartNameCache.put(preferredName, list);
      }

      return list;
   }

   /**
    * For the specified part, get the available resources (like LABs, etc), and
    * how many of each resource exists on that chip.
    *
    * @param partName The part to look up.
    *
    * @return A Map of Strings that names available resources, and specifies how
    * many of that resource is available in the device.
    */
   @Override
   public Map<String, Integer> getPartResourcesAndCounts(final String partName) {
      Map<String, Integer> usage = partResourceCountCache.get(partName);
      if (usage == null) {
         usage = manager.getPartResourcesAndCounts(partName);
         partResourceCountCache.put(partName, usage);
      }

      return usage;
   }

   /**
    * Returns the count for specified resource type.
    *
    * @param partName     The part to look up.
    * @param resourceName the type of resource
    *
    * @return the count for specified resource type
    */
   @Override
   public Integer getPartResourceCount(final String partName, String resourceName) {
      Map<String, Integer> usage = getPartResourcesAndCounts(partName);
      // Gives null, not zero, when the part has no such resource.
      return usage.get(resourceName);
   }

   /**
    * Check for whether a given string is a valid resource name for a device.
    *
    * @param partName     The part to look up.
    * @param resourceName name of resource to check
    *
    * @return true if the resourceName is a valid resource name for the part.
    */
   @Override
   public boolean isValidResourceForPart(final String partName, final String resourceName) {
      Map<String, Integer> usage = getPartResourcesAndCounts(partName);
      return usage.containsKey(resourceName);
   }

   /**
    * Get the speed grade of the selected device.
    *
    * @param familyName The family the part belongs to.
    * @param partName   The part to look up.
    *
    * @return the speed grade of the part
    */
   @Override
   public String getSpeedGradeOfPart(final String familyName, final String partName) {
      Map<String, String> familyInformation = speedGradesByFamily.get(familyName);

      if (familyInformation == null) {
         familyInformation = new HashMap<>();
         speedGradesByFamily.put(familyName, familyInformation);
      }

      String result = familyInformation.get(partName);

      // A part named "unknown" in any case gives null with no lookup, and this method throws if
      // partName is null.
      if (result == null && !partName.equalsIgnoreCase("unknown")) {
         result = manager.getSpeedGradeOfPart(familyName, partName);
         // A null answer is stored but leads to another lookup on the next call.
         familyInformation.put(partName, result);
      }

      return result;
   }

   /**
    * Find the internal name of family to which a given part belongs.
    *
    * @param partName The part for which to obtain family
    *
    * @return String internal family name
    */
   @Override
   public String getFamilyFromPart(final String partName) {
      // Not cached; every call goes to the underlying manager.
      return manager.getFamilyFromPart(partName);
   }

   /**
    * Get a string representing the unknown device name.
    *
    * @return Unknown device name
    */
   @Override
   public String getUnknownDeviceName() {
      if (unknownDeviceName == null) {
         unknownDeviceName = manager.getUnknownDeviceName();
      }

      return unknownDeviceName;
   }

   /**
    * Get a string representing the auto device name.
    *
    * @return Auto device name
    */
   @Override
   public String getAutoDeviceName() {
      if (autoDeviceName == null) {
         autoDeviceName = manager.getAutoDeviceName();
      }

      return autoDeviceName;
   }

   /**
    * Get all traits supported by the specified part.
    *
    * @param partName The part to return traits for.
    *
    * @return A collection of traits supported by the specified part.
    */
   @Override
   public Collection<String> getPartTraits(final String partName) {
      Collection<String> traits = traitsByPartsCache.get(partName);

      if (traits == null) {
         traits = manager.getPartTraits(partName);
         traitsByPartsCache.put(partName, traits);
      }

      return traits;
   }

   /**
    * Get the base device name of the specified part.
    *
    * @param part The name of the part.
    *
    * @return the base device name for this part.
    */
   @Override
   public String getBaseDeviceOfPart(final String part) {
      String baseDevice = partToBaseDeviceCache.get(part);

      if (baseDevice == null) {
         baseDevice = manager.getBaseDeviceOfPart(part);
         partToBaseDeviceCache.put(part, baseDevice);
      }

      return baseDevice;
   }
}
