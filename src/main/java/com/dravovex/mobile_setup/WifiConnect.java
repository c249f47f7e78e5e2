/*
 * Builds a WifiConfiguration for one network from its name, password and cipher type, adds it
 * through the WifiManager and enables it, and reports whether both steps succeeded.
 */
package com.dravovex.mobile_setup;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Joins a Wi-Fi network: adds a configuration for the network's cipher and enables it.
 */
public class WifiConnect {
	private WifiManager wifiManager;

	public enum WifiCipherType {
		WIFICIPHER_NOPASS, WIFICIPHER_WEP, WIFICIPHER_WPA_TKIP, WIFICIPHER_WPA_NO_TKIP
	}

	public WifiConnect(WifiManager wifiManager) {
		this.wifiManager = wifiManager;
	}

	/**
	 * Name and password are wrapped in double quotes, the form WifiConfiguration takes for
	 * plain-text values. The else branch covers both WPA types: each allows CCMP,
	 * WIFICIPHER_WPA_TKIP also allows TKIP, and WPA_NO_TKIP keeps CCMP only.
	 */
	public boolean Connect(String ssid, String password, WifiCipherType type) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		if (type == WifiCipherType.WIFICIPHER_NOPASS) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (type == WifiCipherType.WIFICIPHER_WEP) {
			config.wepKeys[0] = "\"" + password + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else {
			config.preSharedKey = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			if (type == WifiCipherType.WIFICIPHER_WPA_TKIP) {
				config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			}
		}
		int netId = wifiManager.addNetwork(config);
		// addNetwork returns -1 on failure, and the && then skips enableNetwork. The true argument
		// asks the platform to disable other networks, so the phone moves to this one.
		return netId != -1 && wifiManager.enableNetwork(netId, true);
	}
}
