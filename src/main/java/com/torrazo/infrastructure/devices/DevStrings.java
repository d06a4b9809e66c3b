/*
 * Names localized messages: toString looks each constant up through StringResource instead of
 * returning its name.
 */
package com.torrazo.infrastructure.devices;

import com.torrazo.utilities.StringResource;

/**
 * Strings for the device infrastructure package.
 */
public enum DevStrings {
	
	UNKNOWN_DEVICE_FAMILY_DISPLAY_NAME,
	EXCEPTION_CREATING_DEV_FAMILY_MANAGER;

	@Override
	public String toString() {
		return StringResource.getString(this);
	}
}
