package com.torrazo.infrastructure.devices;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * An interface to the device common information. In addition to device
 * information, the interface define may family traits info.
 */
public interface IDevFamilyManager {
    /**
     * Trait marking the default family.
     */
    public static final String TRAIT_DEFAULT_FAMILY = "IS_DEFAULT_FAMILY";
    /**
     * Trait marking a family whose device data is installed.
     */
    public static final String TRAIT_INSTALLED = "INSTALLED";
    public static final String UNKNOWN_DEVICE_NAME = "Unknown";
    /**
     * All the unknown names share one string, so an unknown family, part and base device compare
     * equal by name.
     */
    public static final String UNKNOWN_BASE_DEVICE_NAME = UNKNOWN_DEVICE_NAME;
    public static final String UNKNOWN_PART_NAME = UNKNOWN_DEVICE_NAME;
    public static final String UNKNOWN_FAMILY_NAME = UNKNOWN_DEVICE_NAME;
    /**
     * Taken from the string table, unlike the fixed internal unknown name.
     */
    public static final String UNKNOWN_FAMILY_DISPLAY_NAME = DevStrings.UNKNOWN_DEVICE_FAMILY_DISPLAY_NAME.toString();
    public static final String AUTO_DEVICE_NAME = "Auto";

    // Statuses for device families and parts
    public static final String TRAIT_NOT_LISTED = "NOT_LISTED";
    /**
     * Same text as the unknown device name, but a separate constant for speed grades.
     */
    public static final String UNKNOWN_SPEEDGRADE = "Unknown";

    public boolean isValidDeviceFamily(String family);
    public IDevFamily getDeviceFamily(String family);

    public boolean isValidDeviceFamilyTrait(String trait);

    public Collection<String> getDeviceFamilies();
    /**
     * Can be smaller than getDeviceFamilies.
     */
    public Collection<String> getListedDeviceFamilies();

    public String getDefaultFamily();
    public IDevFamily getUnknownDevFamily();

    public Collection<String> getTraits();

    public Collection<String> getTraits(String family);

    /**
     * Tests whether the family matches any entry in the list.
     */
    public boolean checkFamilyEquivalence(String family, String[] list);

    public boolean isUnknownFamily(String family);
    public boolean isInstalledFamily(String family);

    public String getPreferredName(String alias);

    public boolean isValidPartName(String family, String part);

    public List<String> getPartNames(String family);
    // The list can be a subset of the family's parts
    public List<String> getListedPartNames(String family);

    /**
     * Maps resource name to its count for the part.
     */
    public Map<String, Integer> getPartResourcesAndCounts(String part);
    public Integer getPartResourceCount(String part, String resource);

    public boolean isValidResourceForPart(String part, String resource);

    /**
     * Takes the family as well as the part.
     */
    public String getSpeedGradeOfPart(String family, String part);
    public String getFamilyFromPart(String part);

    // Get name for the special unknown device.
    public String getUnknownDeviceName();
    // Get name for special "Auto" device
    public String getAutoDeviceName();

    // Get base device for a given part device
    public String getBaseDeviceOfPart(String part);
    // Get traits for a given part device
    public Collection<String> getPartTraits(String part);
}
