/*
 * Stand-in for the Cling UPnP library (not served by any registry here): a small replacement
 * written from this app's calls, with only the members the app uses.
 */
package org.teleal.cling.protocol;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.teleal.cling.model.meta.DeviceDetails;
import org.teleal.cling.model.meta.DeviceIdentity;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.types.UDN;
import org.teleal.cling.registry.Registry;

/**
 * Handles an answer to a search: fetches the device description at its LOCATION and adds the
 * device to the registry, or reports the failed discovery.
 */
public class ProtocolFactory {
	private final Registry registry;

	public ProtocolFactory(Registry registry) {
		this.registry = registry;
	}

	public void received(String message) {
		String location = header(message, "LOCATION");
		if (location == null) {
			return;
		}
		String usn = header(message, "USN");
		UDN usnUdn = new UDN(usn == null ? location : usn.replaceFirst("^uuid:", "").split("::")[0]);
		if (registry.getDevice(usnUdn, false) != null) {
			return; // known already: its description is not fetched again on every search
		}
		try {
			String description = fetch(location);
			UDN udn = new UDN(element(description, "UDN").replaceFirst("^uuid:", ""));
			registry.addDevice(new RemoteDevice(new DeviceIdentity(udn),
					new DeviceDetails(element(description, "friendlyName"))));
		} catch (Exception e) {
			registry.discoveryFailed(new RemoteDevice(new DeviceIdentity(usnUdn), new DeviceDetails(null)), e);
		}
	}

	private static String header(String message, String name) {
		for (String line : message.split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
				return line.substring(colon + 1).trim();
			}
		}
		return null;
	}

	private static String element(String xml, String name) throws Exception {
		int start = xml.indexOf("<" + name + ">");
		int end = xml.indexOf("</" + name + ">");
		if (start < 0 || end < start) {
			throw new Exception("No " + name + " in the device description");
		}
		return xml.substring(start + name.length() + 2, end).trim();
	}

	private static String fetch(String location) throws Exception {
		InputStream in = new URL(location).openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
