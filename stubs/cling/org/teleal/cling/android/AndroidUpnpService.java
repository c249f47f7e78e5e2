/*
 * Stand-in for the Cling UPnP library (not served by any registry here): a small replacement
 * written from this app's calls, with only the members the app uses.
 */
package org.teleal.cling.android;

import org.teleal.cling.UpnpService;
import org.teleal.cling.UpnpServiceConfiguration;
import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

public interface AndroidUpnpService {
	UpnpService get();

	UpnpServiceConfiguration getConfiguration();

	Registry getRegistry();

	ControlPoint getControlPoint();
}
