/*
 * Stand-in for the Cling UPnP library (not served by any registry here): a small replacement
 * written from this app's calls, with only the members the app uses.
 */
package org.teleal.cling.model.meta;

public abstract class Device {
	private final DeviceIdentity identity;
	private final DeviceDetails details;

	protected Device(DeviceIdentity identity, DeviceDetails details) {
		this.identity = identity;
		this.details = details;
	}

	public DeviceIdentity getIdentity() {
		return identity;
	}

	public DeviceDetails getDetails() {
		return details;
	}
}
