package com.torrazo.infrastructure.devices.util;

import com.torrazo.infrastructure.devices.DevFamilyManager;
import com.torrazo.infrastructure.devices.IDevFamilyManager;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * Resolves a consistent device family, part number and speed grade from the values provided.
 * Standard default values are used where the resolution needs them.</p>
 * <p>
 * This resolver will perform following resolution flow to resolve all three values. Resolved values are also 
 * cross checked for consistency. 
 * <pre>
 * 		a. First resolves Device family and part number.
 * 			i. If device number is provided(not blank) and not unknown,
 * 				this will be used to find the family
 *          ii. If not to check whether family is provided and is not unknown, which will be used to make device
 *          predictive.
 * 			iii. If not, will resovle to some default values.
 * 		b. Then resolves speed grade
 * 			i. if part number is known, speed grade is derived from it.
 * 			ii. if part number is Unknown 
 * 				If speed grade is provided, will be used else resolve to default(Unknow)
 * </pre>
 * <p>
 */
public class DevFamilyResolver {

	private String originalFamily;
	private String originalDevice;
	private String originalSpeed;
	
	private String resolvedFamily;
	private String resolvedDevice;
	private String resolvedSpeed;

	private boolean isDeviceDefault;
	private boolean isDeviceFamilyDefault;

	IDevFamilyManager devManager = DevFamilyManager.getInstance();

	public DevFamilyResolver(String family, String device, String speed) {

		originalFamily = family;
		originalDevice = device;
		originalSpeed = speed;
		isDeviceFamilyDefault = false;
		isDeviceDefault = false;
		// Handle Auto Device as Unknown
		if (StringUtils.isBlank(originalDevice)
				|| devManager.getAutoDeviceName().equalsIgnoreCase(originalDevice)) {
			// Blank and auto are folded into the unknown name here, so the later checks only need
			// to compare against the unknown device name.
			originalDevice = devManager.getUnknownDeviceName();
		}
	}

	public void runArgumentResolve() {
		// Flags are cleared on every run, so calling this again gives results for the same inputs
		// without stale default markers.
		isDeviceFamilyDefault = false;
		isDeviceDefault = false;
		// Device wins over family: a part number that maps to a known family fixes family, device
		// and speed, and any given family or speed is ignored.
		if (attemptResolutionByDevice()) {
			return;
		}
		if (StringUtils.isNotBlank(originalFamily) && !devManager.isUnknownFamily(originalFamily)
				&& devManager.isValidDeviceFamily(originalFamily)) {
			resolveWithValidFamily();
		} else if (StringUtils.isNotBlank(originalSpeed) && !"Unknown".equalsIgnoreCase(originalSpeed)) {
			resolveRespectingSpeedGrade();
			
		} else {
			resolveToDefaultSettings();
		}
	}

	/**
	 * This will resolve family to default and part number to unknown, but keep the provided speed grade,
	 * even if there is a conflict between them.
	 */
	private void resolveRespectingSpeedGrade() {

		resolvedFamily = devManager.getDefaultFamily();
		isDeviceFamilyDefault = true;
		// The device stays unknown so that resolveSpeedGrade keeps the caller's speed; a listed
		// default part would replace it with the part's own grade.
		resolvedDevice = devManager.getUnknownDeviceName();
		resolveSpeedGrade();
	
	}

	/**
	 * Will route to default settings, as nothing is provided or invalid. 
	 */
	private void resolveToDefaultSettings() {

		resolvedFamily = devManager.getDefaultFamily();
		resolvedDevice = getDefaultDevice(resolvedFamily);
		isDeviceFamilyDefault = true;
		isDeviceDefault = true;
		resolveSpeedGrade();
	
	}

	/**
	 * Will do a resolution based on part number if it is known. For a part number, it will derive corresponding family,
	 * ensuring part num and family are consistent.
	 * 
	 * @return true if family, device and speed grade were resolved from the part number
	 */
	private boolean attemptResolutionByDevice() {

		boolean isDevResolved = false;
		// If device is provided, derive family from its part#
		if (StringUtils.isNotBlank(originalDevice) 
				&& !devManager.getUnknownDeviceName().equalsIgnoreCase(originalDevice)
				&& !devManager.getAutoDeviceName().equalsIgnoreCase(originalDevice)) {
			String familyOfDeviceModel = devManager.getFamilyFromPart(originalDevice);
			// A part whose family is unknown does not count as resolved, and resolution falls back
			// to the family and speed inputs.
			if (!devManager.isUnknownFamily(familyOfDeviceModel)) {
				resolvedFamily = familyOfDeviceModel;
				resolvedDevice = originalDevice;
				resolvedSpeed = devManager.getSpeedGradeOfPart(resolvedFamily, resolvedDevice);
				isDevResolved = true;	
			}
		}

		return isDevResolved;
	}
	
	private void resolveSpeedGrade() {
		
		if (devManager.getUnknownDeviceName().equalsIgnoreCase(resolvedDevice)) {
			// Only an unknown device takes the given speed; a real part always gets its speed from
			// the part itself.
			if (StringUtils.isNotBlank(originalSpeed)) {
				// Honor provided speed
				resolvedSpeed = originalSpeed;
			} else {
				resolvedSpeed = "Unknown";
			}
		} else {
			resolvedSpeed = devManager.getSpeedGradeOfPart(resolvedFamily, resolvedDevice);
		}
	
	}

	private void resolveWithValidFamily() {

		String unknownDevice = devManager.getUnknownDeviceName();
		resolvedFamily = originalFamily;
		resolvedDevice = originalDevice;

		// If device is known but does not belong to the device family
		if (!unknownDevice.equalsIgnoreCase(resolvedDevice)
		 && !devManager.getFamilyFromPart(resolvedDevice).equalsIgnoreCase(resolvedFamily)) {
			resolvedDevice = unknownDevice;		
		}
		// A given speed keeps the device unknown so the speed survives; only with no speed is the
		// family's first listed part picked.
		if (unknownDevice.equalsIgnoreCase(resolvedDevice) && StringUtils.isBlank(originalSpeed)) {
			// Known family is provided but no device or speed specified, so resolve to default.
			resolvedDevice = getDefaultDevice(resolvedFamily);
			isDeviceDefault = true;
		}
		resolveSpeedGrade();
		
	}

	private String getDefaultDevice(String initDevFamily) {

		List<String>  parts = devManager.getListedPartNames(initDevFamily);
		if (parts != null && !parts.isEmpty()) {
			// The first listed part is the default; with no parts the device stays unknown and its
			// speed comes from the input.
			return parts.get(0);
		}
		return devManager.getUnknownDeviceName();
	
	}

	public String getResolvedSpeed() {
		return resolvedSpeed;
	}

	public String getResolvedDevice() {
		return resolvedDevice;
	}

	public String getResolvedFamily() {
		return resolvedFamily;
	}

	public boolean isDeviceDefault() {
		return isDeviceDefault;
	}

	public boolean isDeviceFamilyDefault() {
		return isDeviceFamilyDefault;
	}

}
