/*
 * Listens to a UPnP registry and, as remote devices are added, checks whether one is the speaker
 * currently being set up, broadcasting AppConstants.KEF_DLNA_FOUND_SPEAKER through the Context
 * given at construction when it is. A device matches when its friendly name ends with
 * WiFiNetwork.curSpeakerName and its UDN contains six characters taken from
 * MainService.curSpeakerSSID, so both static values must be set before devices are added. The
 * other registry callbacks only log and forward the device to deviceAdded or deviceRemoved.
 */
package com.dravovex.mobile_setup;

import android.content.Context;
import android.content.Intent;

import com.dravovex.mobile_setup.system.AppConstants;
import com.dravovex.mobile_setup.system.mLog;
import com.dravovex.mobile_setup.ui.WiFiNetwork;

import java.util.Locale;

import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.DefaultRegistryListener;
import org.teleal.cling.registry.Registry;

/**
 * search devices at LAN ,found or leave
 * 
 * 
 */
public class BrowseRegistryListener extends DefaultRegistryListener {
	private final String TAG = BrowseRegistryListener.class.getSimpleName();
	private Context myCon;
	public BrowseRegistryListener(Context con) {
		myCon = con;
	}

	@Override
	public void remoteDeviceDiscoveryStarted(Registry registry,
			RemoteDevice device) {
		deviceAdded(device);
		mLog.wtf(TAG,
				"remoteDeviceDiscoveryStarted "
						+ device.getDetails().getFriendlyName());
	}

	@Override
	public void remoteDeviceDiscoveryFailed(Registry registry,
			final RemoteDevice device, final Exception ex) {
		// A failed discovery is reported through deviceRemoved, the same path as a device leaving
		// the network.
		deviceRemoved(device);
		mLog.wtf(TAG,
				"remoteDeviceDiscoveryFailed "
						+ device.getDetails().getFriendlyName());
	}

	@Override
	public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
		deviceAdded(device);
		String friendlyName = device.getDetails().getFriendlyName();

		String uuId = device.getIdentity().getUdn().getIdentifierString();

		mLog.wtf(TAG, "curSpeakerName " + WiFiNetwork.curSpeakerName);
		mLog.wtf(TAG, "curSpeakerSSID " + MainService.curSpeakerSSID);
		
		try {
			String curSpeakerSSID =MainService.curSpeakerSSID;
			// With no underscore, index is -1, so the check below takes the first six characters
			// instead; a null SSID throws here and is caught and logged below.
			int index = curSpeakerSSID.indexOf("_");
			mLog.wtf(TAG, "curSpeakerSSID " + curSpeakerSSID);
			mLog.wtf(TAG, "index " + index);
			
			// Needs at least six characters after the underscore: for SSID "Spk_AB12CD34", index
			// is 3, the length 12 is at least 10, and the text to match becomes "ab12cd".
			if (curSpeakerSSID.length() > 0
					&& curSpeakerSSID.length() >= index + 7) {
				// the six characters after the underscore of the SSID are matched against the device UDN
				String uuidSubstring = curSpeakerSSID.substring(
						index + 1, index + 7).toLowerCase(Locale.ENGLISH);
				
				mLog.wtf(TAG, "remoteDeviceAdded " + friendlyName);
				mLog.wtf(TAG, "remoteDeviceAdded " + uuId);
				mLog.wtf(TAG, "remoteDeviceAdded " + uuidSubstring);

				// Both the name suffix and the UDN fragment must match; either one alone sends
				// nothing.
				if (friendlyName.endsWith(WiFiNetwork.curSpeakerName)
						&& uuId.contains(uuidSubstring)) {
					sendBro(AppConstants.KEF_DLNA_FOUND_SPEAKER);
				}
			}
		} catch (Exception e) {
			mLog.e(TAG, "getSSID error" + e);
		}
	}

	@Override
	public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
		deviceRemoved(device);
		mLog.wtf(TAG,
				"remoteDeviceRemoved " + device.getDetails().getFriendlyName());
	}

	@Override
	public void localDeviceAdded(Registry registry, LocalDevice device) {
		deviceAdded(device);
		mLog.wtf(TAG,
				"localDeviceAdded " + device.getDetails().getFriendlyName());
	}

	@Override
	public void localDeviceRemoved(Registry registry, LocalDevice device) {
		deviceRemoved(device);
		mLog.wtf(TAG,
				"localDeviceRemoved " + device.getDetails().getFriendlyName());
	}

	public void deviceAdded(final Device device) {

	}

	public void deviceRemoved(final Device device) {

	}

	
	/**
	 * Sends an implicit broadcast carrying only the action string, through the Context passed to
	 * the constructor.
	 */
	public void sendBro(String broString) {
		Intent serverStartBro = new Intent();
		serverStartBro.setAction(broString);
		myCon.sendBroadcast(serverStartBro);
	}
}
