package com.dravovex.mobile_setup.system;

import android.net.wifi.WifiManager;

/**
 * The app's constants: the broadcast actions between the screens and MainService, the launch
 * flag, the key of the encrypted log and crash files, and a few values shared at run time.
 */
public class AppConstants {
	public static final String Activity_Flag = "Activity_Flag";
	public static boolean TestMode = false;
	public static long StartTime = 0;
	public static boolean isConnectToInternet = false;
	/** The speaker's address on its own setup network, used by MainService's speaker URLs. */
	public static String SpeakerAddress = "192.168.1.12";
	/** The 24-byte DES3 key of the log and crash files. */
	public static final byte[] keyBytes = { 0x21, 0x4B, 0x13, 0x7A, 0x5C, 0x66, 0x0E, 0x39,
			0x48, 0x72, 0x1D, 0x55, 0x2F, 0x63, 0x07, 0x44, 0x3B, 0x6E, 0x19, 0x58, 0x2A, 0x71,
			0x0C, 0x36 };
	/** The speaker's setup network is named like Speaker_AB12CD. */
	public static final String KEF_SETUP_SSID = "Speaker_";
	public static final String KEF_WIFI_CHANGE_STATE = WifiManager.NETWORK_STATE_CHANGED_ACTION;

	private static final String ACTION = "com.dravovex.mobile_setup.";
	public static final String KEF_MAIN_ACTIVITY_START = ACTION + "MAIN_ACTIVITY_START";
	public static final String KEF_MAIN_SERVICE_START = ACTION + "MAIN_SERVICE_START";
	public static final String KEF_POWER_ON_START = ACTION + "POWER_ON_START";
	public static final String KEF_SEARCHING_SPEAKER_START = ACTION + "SEARCHING_SPEAKER_START";
	public static final String KEF_EXIT_APP = ACTION + "EXIT_APP";
	public static final String KEF_WIFI_START_SCAN = ACTION + "WIFI_START_SCAN";
	public static final String KEF_WIFI_ENABLE = ACTION + "WIFI_ENABLE";
	public static final String KEF_WIFI_DISCONNECT = ACTION + "WIFI_DISCONNECT";
	public static final String KEF_ST_WELCOME_TO_CON_CABLE = ACTION + "ST_WELCOME_TO_CON_CABLE";
	public static final String KEF_ST_SEA_SPK_TO_CON_CABLE = ACTION + "ST_SEA_SPK_TO_CON_CABLE";
	public static final String KEF_ST_SEA_SPK_TO_WIFI_NET = ACTION + "ST_SEA_SPK_TO_WIFI_NET";
	public static final String KEF_ST_PRE_SPK_TO_CON_CABLE = ACTION + "ST_PRE_SPK_TO_CON_CABLE";
	public static final String KEF_SPEAKER_NO_FOUND_SEA = ACTION + "SPEAKER_NO_FOUND_SEA";
	public static final String KEF_SPEAKER_NO_FOUND_PRE = ACTION + "SPEAKER_NO_FOUND_PRE";
	public static final String KEF_SEND_SSID_AND_PASSWORD = ACTION + "SEND_SSID_AND_PASSWORD";
	public static final String KEF_REFLESH_SPEAKER_NETWORK = ACTION + "REFLESH_SPEAKER_NETWORK";
	public static final String KEF_REFLESH_SPEAKER_NETWORK_FIN = ACTION + "REFLESH_SPEAKER_NETWORK_FIN";
	public static final String KEF_REFLESH_SPEAKER_NETWORK_FAIL = ACTION + "REFLESH_SPEAKER_NETWORK_FAIL";
	public static final String KEF_START_UPNP_SERVICE = ACTION + "START_UPNP_SERVICE";
	public static final String KEF_DLNA_FOUND_SPEAKER = ACTION + "DLNA_FOUND_SPEAKER";
	public static final String KEF_RETRY_CONNECT_TO_DLNA = ACTION + "RETRY_CONNECT_TO_DLNA";
	public static final String KEF_START_WEB_PAGE = ACTION + "START_WEB_PAGE";
}
