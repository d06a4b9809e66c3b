/*
 * Forwards every device-family query and update to one IDevWriteableFamilyManager held in a static
 * field, so all instances delegate to the same object. The constructor and getInstance both
 * refresh that field from DevWriteableFamilyManagerFromDB.getInstance, which builds the
 * database-backed manager on first use. setInstance replaces only that underlying singleton; the
 * static field picks up the replacement at the next construction or getInstance call. Apart from
 * copying the two family-name lists, each method returns the delegate's result unchanged.
 */
package com.torrazo.infrastructure.devices;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Delegates to the shared IDevWriteableFamilyManager implementation.
 */
public class DevWriteableFamilyManager implements IDevFamilyManager { 

  /**
   * Assigns the static field, so building a new wrapper also switches every existing wrapper to
   * the current singleton.
   */
  public DevWriteableFamilyManager() {
    // Use the shared implementation, by default the DB manager.
		manager = DevWriteableFamilyManagerFromDB.getInstance();
	}

	/**
	 * @return The shared IDevWriteableFamilyManager implementation, created on first use.
	 */
	public static IDevWriteableFamilyManager getInstance() { 
		// Refreshes the shared field before returning it, so calling this after setInstance makes
		// all wrappers use the replacement.
		manager = DevWriteableFamilyManagerFromDB.getInstance();
    return manager;
	}
	
	public void reinitializeDefaultFamily() {
	  manager.reinitializeDefaultFamily();
	}
	
	/**
	 * @param manager IDevWriteableFamilyManager implementation. 
	 */
	public static void setInstance(IDevWriteableFamilyManager manager) {
		// Leaves the static field alone. Until the constructor or getInstance runs again, existing
		// wrappers keep delegating to the previous manager.
		DevWriteableFamilyManagerFromDB.setInstance(manager);
	}

	/**
	 * With the database-backed delegate, this and the next four methods are no-ops or fixed
	 * answers (null stream, trait always supported, family always installed). A delegate set
	 * through setInstance may behave differently.
	 */
	public InputStream createDecryptedStream(String fileName) {
	  return manager.createDecryptedStream(fileName);
	}

	public void populateQuartusDeviceFamilies() {
	  manager.populateQuartusDeviceFamilies();
	}

	public boolean partSupportsTrait(String partName, String familyName,
      String traitName) {
	  return manager.partSupportsTrait(partName, familyName, traitName);
	}

	public void addTrait(String trait) {
	  manager.addTrait(trait);
	}

	public boolean isFamilyInstalled(Collection<String> traits, String family) {
	  return manager.isFamilyInstalled(traits, family);
	}
	/**
	 * IDevFamilyManager interface wrapper methods
	 */
	@Override
	public IDevFamily getUnknownDevFamily() {
		return manager.getUnknownDevFamily();
	}
	@Override
	public boolean isUnknownFamily(String deviceFamily) {
		return manager.isUnknownFamily(deviceFamily);
	}
	@Override
	public boolean isValidDeviceFamily(String deviceFamily) {
		return manager.isValidDeviceFamily(deviceFamily);
	}
	@Override
	public boolean isInstalledFamily(String deviceFamilyDisplayName) {
		return manager.isInstalledFamily(deviceFamilyDisplayName);
	}
	@Override
	public IDevFamily getDeviceFamily(String deviceFamilyDisplayName) {
		return manager.getDeviceFamily(deviceFamilyDisplayName);
	}
	@Override
	public String getPreferredName(String deviceFamilyName) {
		return manager.getPreferredName(deviceFamilyName);
	}
	@Override
	public boolean isValidDeviceFamilyTrait(String trait) {
		return manager.isValidDeviceFamilyTrait(trait);
	}
	@Override
	public List<String> getDeviceFamilies() {
		// Copies into a new ArrayList, so callers may change the result without affecting the
		// manager. The other getters return the delegate's object as given.
		return new ArrayList<String>(manager.getDeviceFamilies());
	}
	@Override
	public List<String> getListedDeviceFamilies() {
		return new ArrayList<String>(manager.getListedDeviceFamilies());
	}
	@Override
	public String getDefaultFamily() {
		return manager.getDefaultFamily();
	}
	/**
	 * With the database-backed delegate this only stores the name. It does not run the setup that
	 * reinitializeDefaultFamily performs.
	 */
	public void setDefaultFamily(String familyName) {
		manager.setDefaultFamily(familyName);
	}
	@Override
	public Collection<String> getTraits() {
		return manager.getTraits();
	}
	@Override
	public Collection<String> getTraits(String deviceFamily) {
		return manager.getTraits(deviceFamily);
	}
	@Override
	public boolean checkFamilyEquivalence(String deviceFamily, String[] otherFamilyNames) {
		return manager.checkFamilyEquivalence(deviceFamily, otherFamilyNames);
	}
	/**
	 * addDeviceFamilyDevices later finds the family by its display name, so the family must be
	 * added first.
	 */
	public void addFamily(DevFamily family) {
		manager.addFamily(family);
	}
	@Override
	public boolean isValidPartName(String deviceFamily, String partName) {
		return manager.isValidPartName(deviceFamily, partName);
	}
	public void addDeviceFamilyDevices(String deviceFamily, DevFamilyDevices devices) {
		manager.addDeviceFamilyDevices(deviceFamily, devices);
	}
	/**
	 * With the database-backed delegate the part must already exist, for example from
	 * addDeviceFamilyDevices, or nothing is written.
	 */
	public void addResourceForPartWithCount(String partName, String resourceName, String resourceUserString, int count) {
		manager.addResourceForPartWithCount(partName, resourceName, resourceUserString, count);
	}	
	@Override
	public List<String> getPartNames(String deviceFamily) {
		return manager.getPartNames(deviceFamily);
	}
	@Override
	public List<String> getListedPartNames(String deviceFamily) {
		return manager.getListedPartNames(deviceFamily);
	}
	@Override
	public Map<String, Integer> getPartResourcesAndCounts(String partName) {
		return manager.getPartResourcesAndCounts(partName);
	}
	@Override
	public Integer getPartResourceCount(String partName, String resourceName) {
		return manager.getPartResourceCount(partName, resourceName);
	}
	@Override
	public boolean isValidResourceForPart(String partName, String resourceName) {
		return manager.isValidResourceForPart(partName, resourceName);
	}
	@Override
	public String getSpeedGradeOfPart(String deviceFamily, String partName) {
		return manager.getSpeedGradeOfPart(deviceFamily, partName);
	}
	@Override
	public String getFamilyFromPart(String partName) {
		return manager.getFamilyFromPart(partName);
	}
	@Override
	public String getUnknownDeviceName() {
		return manager.getUnknownDeviceName();
	}
	@Override
	public String getAutoDeviceName() {
		return manager.getAutoDeviceName();
	}
	@Override
	public String getBaseDeviceOfPart(String part) {
		return manager.getBaseDeviceOfPart(part);
	}
	@Override
	public Collection<String> getPartTraits(String partName) {
  return manager.getPartTraits(partName);
	}

	// Implementation manager
	private static IDevWriteableFamilyManager manager = null;
}
