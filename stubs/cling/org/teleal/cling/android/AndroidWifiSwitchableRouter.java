/*
 * Stand-in for the Cling UPnP library (not served by any registry here): a small replacement
 * written from this app's calls, with only the members the app uses.
 */
package org.teleal.cling.android;

import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import org.teleal.cling.UpnpServiceConfiguration;
import org.teleal.cling.protocol.ProtocolFactory;
import org.teleal.cling.transport.Router;

/** The router on Android; here it always runs on this machine's loopback interface. */
public class AndroidWifiSwitchableRouter extends Router {
	public AndroidWifiSwitchableRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory,
			WifiManager wifiManager, ConnectivityManager connectivityManager) {
		super(configuration, protocolFactory);
	}
}
