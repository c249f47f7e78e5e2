/*
 * Stand-in for the Cling UPnP library (not served by any registry here): a small replacement
 * written from this app's calls, with only the members the app uses.
 */
package org.teleal.cling.android;

import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import org.teleal.cling.UpnpServiceConfiguration;
import org.teleal.cling.model.types.ServiceType;

public class AndroidUpnpServiceConfiguration implements UpnpServiceConfiguration {
	public AndroidUpnpServiceConfiguration(WifiManager wifiManager, ConnectivityManager connectivityManager) {
	}

	public ServiceType[] getExclusiveServiceTypes() {
		return new ServiceType[0];
	}
}
