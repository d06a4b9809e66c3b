/*
 * Checked exception for device database failures; the two-argument form keeps the underlying
 * cause.
 */
package com.torrazo.infrastructure.devices;

public class DeviceDBException extends Exception {
	public DeviceDBException(String message) {
		super(message);
	}

	public DeviceDBException(String message, Exception e) {
		super(message, e);
	}
}
