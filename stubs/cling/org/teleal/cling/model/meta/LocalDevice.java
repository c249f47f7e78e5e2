/*
 * Stand-in for the Cling UPnP library (not served by any registry here): a small replacement
 * written from this app's calls, with only the members the app uses.
 */
package org.teleal.cling.model.meta;

public class LocalDevice extends Device {
	public LocalDevice(DeviceIdentity identity, DeviceDetails details) {
		super(identity, details);
	}
}
