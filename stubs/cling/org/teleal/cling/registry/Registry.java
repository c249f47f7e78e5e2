/*
 * Stand-in for the Cling UPnP library (not served by any registry here): a small replacement
 * written from this app's calls, with only the members the app uses.
 */
package org.teleal.cling.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.types.UDN;

/** The devices found so far, and the listeners told of each new one. */
public class Registry {
	private final List<Device> devices = new ArrayList<Device>();
	private final List<RegistryListener> listeners = new ArrayList<RegistryListener>();

	public synchronized void addListener(RegistryListener listener) {
		listeners.add(listener);
	}

	public synchronized Collection<Device> getDevices() {
		return new ArrayList<Device>(devices);
	}

	/** All devices here are root devices, so rootOnly changes nothing. */
	public synchronized Device getDevice(UDN udn, boolean rootOnly) {
		for (Device device : devices) {
			if (device.getIdentity().getUdn().equals(udn)) {
				return device;
			}
		}
		return null;
	}

	/** Adds a device once; a device already known is not announced again. */
	public synchronized void addDevice(RemoteDevice device) {
		if (getDevice(device.getIdentity().getUdn(), true) != null) {
			return;
		}
		devices.add(device);
		for (RegistryListener listener : new ArrayList<RegistryListener>(listeners)) {
			listener.remoteDeviceAdded(this, device);
		}
	}

	public synchronized void discoveryFailed(RemoteDevice device, Exception ex) {
		for (RegistryListener listener : new ArrayList<RegistryListener>(listeners)) {
			listener.remoteDeviceDiscoveryFailed(this, device, ex);
		}
	}
}
