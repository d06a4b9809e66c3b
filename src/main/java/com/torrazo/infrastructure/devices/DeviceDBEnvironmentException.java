/*
 * DeviceDBException subtype that DeviceDB throws when its database file, devinfo path or family
 * lookup fails.
 */
package com.torrazo.infrastructure.devices;

public class DeviceDBEnvironmentException extends DeviceDBException {
	public DeviceDBEnvironmentException(String message) {
		super(message);
	}

	public DeviceDBEnvironmentException(String message, Exception e) {
		super(message, e);
	}
}
