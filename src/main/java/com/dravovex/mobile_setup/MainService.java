/*
 * Walks the phone through setting up a networked speaker over Wi-Fi, as a started service driven
 * by app and system broadcasts. One receiver dispatches each action; Wi-Fi state changes feed a
 * flag-driven state machine that goes from searching for the speaker's setup access point, to
 * joining it and reading its config page, then, after the user's choices are posted, to joining
 * the chosen router and broadcasting that UPnP can start. HTTP calls run on new threads and report
 * back by broadcast, while two daemon timers broadcast "not found" actions when searching or later
 * discovery runs too long. Results are shared through public static fields.
 */
package com.dravovex.mobile_setup;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import com.dravovex.mobile_setup.WifiConnect.WifiCipherType;
import com.dravovex.mobile_setup.crashreport.CrashHandler;
import com.dravovex.mobile_setup.system.AppConstants;
import com.dravovex.mobile_setup.system.EncrypDES3;
import com.dravovex.mobile_setup.system.MyAppList;
import com.dravovex.mobile_setup.system.mLog;
import com.dravovex.mobile_setup.ui.ExitDialog;
import com.dravovex.mobile_setup.ui.SpeakerNotFoundDialog;
import com.dravovex.mobile_setup.ui.WiFiNetwork;
import com.dravovex.mobile_setup.ui.WifiDisconnectDialog;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class MainService extends Service {
	private final String TAG = MainService.class.getSimpleName();

	/**
	 * Speaker name parsed from the config page by getSpeakerConfig; setSpeakerNameAndNetwork posts
	 * a new name only when the user's choice differs from it.
	 */
	public static String readedSpeakerName = "";
	/**
	 * Networks the speaker reported, kept only when their text contains "WPA2" or "NONE"; cleared
	 * and refilled on each successful config read, from a background thread.
	 */
	public static ArrayList<String> readedWifiNetwork = new ArrayList<String>();
	/**
	 * SSID of the setup access point the phone joined, as WifiInfo.getSSID returned it.
	 */
	public static String curSpeakerSSID = "";
	/**
	 * When true, a Wi-Fi disabling or disabled state is answered by turning Wi-Fi back on;
	 * onCreate sets it.
	 */
	public static boolean enableAutoOpenWifi = false;
	private WifiManager wifiManager;
	private ConnectivityManager connectivityManager;
	private WifiConnect wifiConnect;
	private TimerTask wifiScanSpeaker;
	private TimerTask dlnaScanSpeaker;
	private Context myCon;
	private WifiDisconnectDialog wifiDisconnectDialog;
	private SpeakerNotFoundDialog speakerNotFoundDialogSEA;
	private SpeakerNotFoundDialog speakerNotFoundDialogPRE;
	private ExitDialog exitDialog;
	/**
	 * Mode values given to the two SpeakerNotFoundDialog instances, one for the searching phase
	 * and one for the preparing phase.
	 */
	private int TYPE_SEARCHING_SPEAKER = 0;
	private int TYPE_PREPARING_SPEAKER = 1;
	/**
	 * Phase flags read by wifiChangeImpl in the order scanning, connect speaker, connect router,
	 * start UPnP; only the first flag set is acted on, and a phase that finishes clears its own
	 * flag and usually sets the next.
	 */
	private boolean enableWifiScaning = false;
	private boolean enableConnectSpeaker = false;
	/**
	 * Created up front so the first close call has a timer to cancel; every start replaces it,
	 * because a cancelled Timer cannot schedule new tasks.
	 */
	private Timer wifiScanSpeakerTimer = new Timer(true);
	private boolean enableWifiConnectRouter = false;
	private boolean enableStartUPNPService = false;
	/**
	 * Same lifecycle as the scan timer, guarding the wait after the speaker has been given the
	 * router settings.
	 */
	private Timer dlnaScanSpeakerTimer = new Timer(true);

	@Override
	public void onCreate() {
		super.onCreate();

		myCon = this;

		CrashHandler.getInstance().init(this);

		MyAppList.getInstance().addService(this);

		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		wifiConnect = new WifiConnect(wifiManager);

		speakerNotFoundDialogSEA = new SpeakerNotFoundDialog(this,
				TYPE_SEARCHING_SPEAKER);
		wifiDisconnectDialog = new WifiDisconnectDialog(this);
		speakerNotFoundDialogPRE = new SpeakerNotFoundDialog(this,
				TYPE_PREPARING_SPEAKER);
		exitDialog = new ExitDialog(this);

		// Runs on its own thread, so onCreate carries on before reachability is known.
		checkInternet();

		enableAutoOpenWifi = true;

		// registering broadcast once; onDestroy unregisters it
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(AppConstants.KEF_WIFI_START_SCAN);
		filter.addAction(AppConstants.KEF_WIFI_ENABLE);
		filter.addAction(AppConstants.KEF_WIFI_CHANGE_STATE);
		filter.addAction(AppConstants.KEF_SPEAKER_NO_FOUND_SEA);
		filter.addAction(AppConstants.KEF_WIFI_DISCONNECT);
		filter.addAction(AppConstants.KEF_SEND_SSID_AND_PASSWORD);
		filter.addAction(AppConstants.KEF_SPEAKER_NO_FOUND_PRE);
		filter.addAction(AppConstants.KEF_DLNA_FOUND_SPEAKER);
		filter.addAction(AppConstants.KEF_RETRY_CONNECT_TO_DLNA);
		filter.addAction(AppConstants.KEF_EXIT_APP);
		filter.addAction(AppConstants.KEF_START_WEB_PAGE);
		filter.addAction(AppConstants.KEF_REFLESH_SPEAKER_NETWORK);
		// From Android 13 a runtime receiver must state whether it is exported; not exported keeps
		// out other apps' broadcasts, while this app's own sendBro broadcasts still arrive. It is
		// registered on the application context, which is why onDestroy unregisters on that same
		// context.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getApplicationContext().registerReceiver(MainServiceBro, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			getApplicationContext().registerReceiver(MainServiceBro, filter);
		}
	}

	/**
	 * Action-only broadcast; timer tasks and worker threads use it to hand results back, and the
	 * receiver's onReceive then runs on the main thread.
	 */
	private void sendBro(String broString) {
		Intent serverStartBro = new Intent();
		serverStartBro.setAction(broString);
		sendBroadcast(serverStartBro);
	}

	/**
	 * Nulls the field after cancelling, so a second call does nothing.
	 */
	private void closeDlnaScanSpeakerTimer() {
		if (dlnaScanSpeakerTimer != null) {
			dlnaScanSpeakerTimer.cancel();
			dlnaScanSpeakerTimer = null;
		}
	}

	/**
	 * Keeps one watchdog at a time: any earlier one is cancelled, and the new one broadcasts the
	 * preparing-phase not-found action unless the speaker-found action cancels it first.
	 */
	private void startDlnaScanSpeakerTimer() {
		closeDlnaScanSpeakerTimer();

		dlnaScanSpeaker = new TimerTask() {
			@Override
			public void run() {
				sendBro(AppConstants.KEF_SPEAKER_NO_FOUND_PRE);
			}
		};

		dlnaScanSpeakerTimer = new Timer(true);
		dlnaScanSpeakerTimer.schedule(dlnaScanSpeaker, 1000 * 90);// Timeout is
		// 90 seconds
	}

	/**
	 * Clears enableWifiScaning as well, so scan results arriving after the search ends are ignored
	 * by getScanResultImpl.
	 */
	private void closeWifiScanSpeakerTimer() {
		enableWifiScaning = false;
		if (wifiScanSpeakerTimer != null) {
			wifiScanSpeakerTimer.cancel();
			wifiScanSpeakerTimer = null;
		}
	}

	/**
	 * The close call clears the scanning flag, so the flag must be set after it; on expiry the
	 * task, on the timer thread, stops scanning and broadcasts the searching-phase not-found
	 * action.
	 */
	private void startWifiScanSpeakerTimer() {
		closeWifiScanSpeakerTimer();

		wifiScanSpeaker = new TimerTask() {
			@Override
			public void run() {
				enableWifiScaning = false;
				sendBro(AppConstants.KEF_SPEAKER_NO_FOUND_SEA);
			}
		};

		enableWifiScaning = true;
		wifiScanSpeakerTimer = new Timer(true);
		wifiScanSpeakerTimer.schedule(wifiScanSpeaker, 1000 * 60);// Timeout is
		// one min
	}

	/**
	 * Called by the receiver for each Wi-Fi state change other than disabling or disabled, inside
	 * a catch; one branch runs per call, chosen by the first phase flag that is set.
	 */
	private void wifiChangeImpl() {

		if (enableWifiScaning) {
			mLog.wtf(TAG, "KEF_WIFI_CHANGE_STATE getScanResultImpl");

			getScanResultImpl();
		} else if (enableConnectSpeaker) {

			// Connect-speaker phase: nothing happens until Wi-Fi reports connected, since later
			// state changes re-enter here; the network is then checked to be the setup access
			// point before its config is read.
			NetworkInfo networkInfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			if (networkInfo.isConnected()) {

				// Matched with contains rather than equals because getSSID may wrap the name in
				// double quotes.
				curSpeakerSSID = wifiManager.getConnectionInfo().getSSID();

				if (curSpeakerSSID != null
						&& curSpeakerSSID.contains(AppConstants.KEF_SETUP_SSID)) {
					mLog.wtf(TAG, "curSpeakerSSID " + curSpeakerSSID);

					// Check the speaker's config
					getSpeakerConfig(true);
					closeWifiScanSpeakerTimer();

					// With this cleared all four phase flags are false until the user's settings
					// are sent.
					enableConnectSpeaker = false;

				} else {
					mLog.wtf(TAG, "error curSpeakerSSID " + curSpeakerSSID);

					// Joined some other network: drop it and restart the search with a fresh
					// 60-second window.
					wifiManager.disconnect();
					wifiManager.startScan();
					enableWifiScaning = true;
					enableConnectSpeaker = false;
					startWifiScanSpeakerTimer();
				}

			}

		} else if (enableWifiConnectRouter) {
			// Router phase, set by setSpeakerNameAndNetwork. curNetwork holds the SSID followed by
			// security text in parentheses, and the part before the first "(" is used as the SSID.
			String curSpeakerName = WiFiNetwork.curSpeakerName;
			String curNetwork = WiFiNetwork.curNetwork;
			String curPassword = WiFiNetwork.curPassword;

			boolean success = false;

			// Security is picked by substring in the order "NONE", "WEP", "WPA". Example:
			// "Home(WPA2-PSK-CCMP)" contains WPA and CCMP but not TKIP, so it connects to "Home"
			// as WIFICIPHER_WPA_NO_TKIP; a WPA entry without CCMP leaves success false.
			if (curNetwork.contains("NONE")) {
				// WIFICIPHER_NOPASS
				success = wifiConnect.Connect(curNetwork.split("\\(")[0], "",
						WifiCipherType.WIFICIPHER_NOPASS);
				mLog.wtf(TAG, "WifiConnectRouter WIFICIPHER_NOPASS");

			} else if (curNetwork.contains("WEP")) {
				// WIFICIPHER_WEP
				success = wifiConnect.Connect(curNetwork.split("\\(")[0],
						curPassword, WifiCipherType.WIFICIPHER_WEP);
				mLog.wtf(TAG, "WifiConnectRouter WIFICIPHER_WEP");

			} else if (curNetwork.contains("WPA")) {
				// Checked before the CCMP-only case because an entry listing both ciphers also
				// contains "CCMP".
				if (curNetwork.contains("CCMP") && curNetwork.contains("TKIP")) {
					// WIFICIPHER_WPA_TKIP
					success = wifiConnect.Connect(curNetwork.split("\\(")[0],
							curPassword, WifiCipherType.WIFICIPHER_WPA_TKIP);
					mLog.wtf(TAG,
							"WifiConnectRouter WIFICIPHER_WPA WIFICIPHER_WPA_TKIP");

				} else if (curNetwork.contains("CCMP")) {
					// WIFICIPHER_WPA_NO_TKIP
					success = wifiConnect.Connect(curNetwork.split("\\(")[0],
							curPassword, WifiCipherType.WIFICIPHER_WPA_NO_TKIP);
					mLog.wtf(TAG,
							"WifiConnectRouter WIFICIPHER_WPA WIFICIPHER_WPA_NO_TKIP");

				}
			}

			mLog.wtf(TAG, "WifiConnectRouter " + success);

			// On failure the flag stays set, so the next state change tries the connection again.
			if (success) {

				enableWifiConnectRouter = false;
				enableStartUPNPService = true;
			}
		} else if (enableStartUPNPService) {
			// Final phase: once connected to the chosen router the UPnP start is broadcast a
			// single time; a wrong SSID or no connection is only logged and rechecked on the next
			// state change.
			String curNetwork = WiFiNetwork.curNetwork.split("\\(")[0];

			NetworkInfo networkInfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			if (networkInfo.isConnected()) {

				if (wifiManager.getConnectionInfo().getSSID() != null
						&& wifiManager.getConnectionInfo().getSSID()
								.contains(curNetwork)) {

					mLog.wtf(TAG, "start upnp!");
					sendBro(AppConstants.KEF_START_UPNP_SERVICE);
					enableStartUPNPService = false;

				} else {

					if (wifiManager.getConnectionInfo().getSSID() == null) {
						mLog.wtf(TAG, "getSSID null ");

					} else {
						if (!wifiManager.getConnectionInfo().getSSID()
								.contains(curNetwork)) {
							mLog.wtf(TAG, "getSSID error  ssid "
									+ wifiManager.getConnectionInfo().getSSID()
									+ " curNetwork " + curNetwork);
						}
					}
				}
			} else {
				mLog.wtf(TAG, "enableStartUPNPService "
						+ enableStartUPNPService + " WIFI.noConnected()");
			}

		}
	}

	// Get Wifi Scan Results
	private void getScanResultImpl() {
		// Does nothing once enableWifiScaning is cleared, so it is a no-op outside the search
		// window.
		try {
			if (enableWifiScaning) {

				// Check wifi connection

				NetworkInfo networkInfo = connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				boolean isConnect = networkInfo.isConnected();
				// Already on the setup access point: skip the scan list and read the config; any
				// other network is dropped so the phone can join the speaker.
				if (isConnect) {
					if (wifiManager.getConnectionInfo().getSSID() != null
							&& wifiManager
									.getConnectionInfo()
									.getSSID()
									.contains(AppConstants.KEF_SETUP_SSID)) {
						curSpeakerSSID = wifiManager.getConnectionInfo()
								.getSSID();

						closeWifiScanSpeakerTimer();
						getSpeakerConfig(true);
						return;

					} else {
						wifiManager.disconnect();
					}
				}

				mLog.wtf(TAG, "-------------------------------");

				boolean hasSetupAp = false;
				List<ScanResult> wifiList = wifiManager.getScanResults();
				// Only the first entry whose SSID contains the setup marker is tried, joined as an
				// open network; the break ignores later matches.
				for (ScanResult s : wifiList) {

					mLog.wtf(TAG, "SSID " + s.SSID + " BSSID " + s.BSSID
							+ " CAP " + s.capabilities + " level " + s.level
							+ " FRE " + s.frequency);

					if (s.SSID.contains(AppConstants.KEF_SETUP_SSID)) {

						hasSetupAp = true;
						boolean success = wifiConnect.Connect(s.SSID, "",
								WifiCipherType.WIFICIPHER_NOPASS);

						mLog.wtf(TAG, "enableNetwork " + success);

						// The connect-speaker branch of wifiChangeImpl takes over on the next
						// state change; closing the timer clears the scanning flag so repeated
						// scan results do not reconnect.
						if (success) {
							enableConnectSpeaker = true;
							closeWifiScanSpeakerTimer();
						}

						break;
					}

				}

				// No setup access point seen: request another scan, whose results broadcast
				// re-enters here, looping until one is found or the 60-second timeout clears the
				// flag. A match whose connect failed requests no new scan.
				if (!hasSetupAp) {
					wifiManager.startScan();
				}

				mLog.wtf(TAG, "-------------------------------");

			}
		} catch (Exception e) {
			// Any exception ends this pass with a log line only; the search timeout still runs.
			mLog.wtf(TAG, "getScanResultImpl error " + e);
		}

	}

	/**
	 * On a new thread, reads the speaker's wireless config page and fills readedSpeakerName and
	 * readedWifiNetwork. needStartWifiNet picks the completion broadcast: true in the setup flow,
	 * false for a refresh request. Any exception, including a page lacking an expected marker
	 * (indexOf gives -1 and substring throws), broadcasts the refresh-failure action.
	 */
	private void getSpeakerConfig(final boolean needStartWifiNet) {

		new Thread() {
			public void run() {

				mLog.i(TAG, "getSpeakerConfig start ");

				try {

					HttpGet httpGet = new HttpGet("http://" + AppConstants.SpeakerAddress + "/1000/wireless_network_config.asp");

					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpGet);

					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						// 生成返回数据
						mLog.i(TAG, "getSpeakerConfig success ");

						String strResult = EntityUtils.toString(httpResponse
								.getEntity());

						// Takes 151 characters from the DMPName attribute and splits on double
						// quotes; element 3 is the value, e.g. name="DMPName" value="Lounge"
						// splits into name=, DMPName, value=, Lounge, giving Lounge. A page ending
						// sooner makes substring throw.
						String nameInput = strResult
								.substring(
										strResult.indexOf("name=\"DMPName\""),
										strResult.indexOf("name=\"DMPName\"") + 151);

						String[] nameInputParts = nameInput.split("\"");

						readedSpeakerName = nameInputParts[3];

						mLog.wtf(TAG, "DMPName " + readedSpeakerName);

						// The first quoted string in the script text between these two
						// declarations holds every network, joined by the fixed separator split on
						// below.
						String networkScript = strResult.substring(strResult
								.indexOf("var aspgetstringval"),
								strResult.indexOf("var mySplitResult"));

						mLog.wtf(TAG, "sub2 " + networkScript);

						String networkList = networkScript.split("\"")[1];

						String[] networks = networkList.split("zirgtspghwq");

						// Cleared only after both parses succeeded, so a failed read leaves the
						// previous list in place.
						readedWifiNetwork.clear();

						for (String network : networks) {

							mLog.wtf(TAG, "sp " + network);

							if (network.contains("WPA2") || network.contains("NONE")) {
								readedWifiNetwork.add(network);
							}
						}

						if (needStartWifiNet) {
							sendBro(AppConstants.KEF_ST_SEA_SPK_TO_WIFI_NET);
						} else {
							sendBro(AppConstants.KEF_REFLESH_SPEAKER_NETWORK_FIN);
						}

					} else {
						// Any non-200 reply calls this method again, starting a new thread with
						// the same request and flag.
						getSpeakerConfig(needStartWifiNet);
					}

				} catch (Exception e) {
					mLog.e(TAG, "getSpeakerConfig error " + e);

					sendBro(AppConstants.KEF_REFLESH_SPEAKER_NETWORK_FAIL);
				}
			}
		}.start();
	}

	/**
	 * On a new thread, posts the user's choices read from WiFiNetwork's static fields: the name
	 * first, only when changed, then the router profile. The password is masked in the log.
	 */
	private void setSpeakerNameAndNetwork() {

		new Thread() {
			public void run() {

				mLog.i(TAG, "setSpeakerNameAndNetwork start ");

				try {

					String curSpeakerName = WiFiNetwork.curSpeakerName;
					String curNetwork = WiFiNetwork.curNetwork;
					String curPassword = WiFiNetwork.curPassword;

					mLog.i(TAG, "setSpeakerNameAndNetwork curSpeakerName "
							+ curSpeakerName);
					mLog.i(TAG, "setSpeakerNameAndNetwork curNetwork "
							+ curNetwork);
					mLog.i(TAG, "setSpeakerNameAndNetwork curPassword "
							+ "********");

					if (!curSpeakerName.equals(readedSpeakerName)) {
						HttpPost httpPost = new HttpPost(
								"http://" + AppConstants.SpeakerAddress + "/goform/formHandlerConfigureDMPName");
						HttpClient httpClient = new DefaultHttpClient();
						List<NameValuePair> params = new ArrayList<NameValuePair>();

						params.add(new BasicNameValuePair("DMPName",
								curSpeakerName));

						httpPost.setEntity(new UrlEncodedFormEntity(params,
								HTTP.UTF_8));

						HttpResponse re = httpClient.execute(httpPost);
						int statusCode = re.getStatusLine().getStatusCode();
						if (statusCode == HttpStatus.SC_OK) {
							mLog.wtf(TAG,
									"setSpeakerNameAndNetwork SetDMPNameUrl success ");
						}
					}

					HttpPost httpPost1 = new HttpPost(
							"http://" + AppConstants.SpeakerAddress + "/goform/formHandlerConfigureProfileSettings");
					HttpClient httpClient1 = new DefaultHttpClient();
					List<NameValuePair> params1 = new ArrayList<NameValuePair>();

					// The chosen SSID and password go in the SSID and Passphrase fields; every
					// other field carries the same fixed value on each request.
					params1.add(new BasicNameValuePair("Cipher1", "AES"));
					params1.add(new BasicNameValuePair("ProfileName", ""));
					params1.add(new BasicNameValuePair("SSID", curNetwork));
					params1.add(new BasicNameValuePair("button", "Save"));
					params1.add(new BasicNameValuePair("SSID1", ""));
					params1.add(new BasicNameValuePair("Security1", "NONE"));
					params1.add(new BasicNameValuePair("Key0", ""));
					params1.add(new BasicNameValuePair("Key1", "0000000000"));
					params1.add(new BasicNameValuePair("Key2", "1111111111"));
					params1.add(new BasicNameValuePair("Key3", "4444444444"));
					params1.add(new BasicNameValuePair("KeyIndex", "1"));
					params1.add(new BasicNameValuePair("Passphrase", curPassword));
					params1.add(new BasicNameValuePair("Passphrase1", ""));
					params1.add(new BasicNameValuePair("DHCPClient", "1"));

					httpPost1.setEntity(new UrlEncodedFormEntity(params1,
							HTTP.UTF_8));

					// Set before the request is sent, so a Wi-Fi state change that arrives while
					// it is in flight already reaches the router branch; the flag stays set even
					// if the post fails or throws.
					enableWifiConnectRouter = true;

					HttpResponse re1 = httpClient1.execute(httpPost1);
					int statusCode1 = re1.getStatusLine().getStatusCode();
					if (statusCode1 == HttpStatus.SC_OK) {
						mLog.wtf(TAG,
								"setSpeakerNameAndNetwork SetProfileUrl success ");
					} else {
						mLog.wtf(TAG,
								"setSpeakerNameAndNetwork SetProfileUrl fail "
										+ statusCode1);
					}

				} catch (Exception e) {
					mLog.e(TAG, "setSpeakerNameAndNetwork error " + e);
				}
			}
		}.start();
	}

	/**
	 * Stores reachability in the shared AppConstants flag from a background thread; a stored crash
	 * report is uploaded only when reachable.
	 */
	private void checkInternet() {

		new Thread() {
			public void run() {
				AppConstants.isConnectToInternet = pingNetwork();

				if (AppConstants.isConnectToInternet) {
					sendNoSendCrash();
				}
			}
		}.start();
	}

	/**
	 * Blocking requests, so it runs only on checkInternet's thread. The second URL is tried only
	 * when the first request throws; a non-200 reply from the first counts as no internet without
	 * trying the second.
	 */
	private boolean pingNetwork() {
		boolean isConnect = false;

		String url1 = "http://www.baidu.com";
		String url2 = "http://www.google.com";

		mLog.wtf(TAG, "checkInternet Start !!! ");

		try {

			HttpGet httpGet = new HttpGet(url1);
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(httpGet);

			int statusCode = httpResponse.getStatusLine().getStatusCode();

			if (statusCode == HttpStatus.SC_OK) {
				isConnect = true;
			}

			mLog.wtf(TAG, "checkInternet url1 " + url1);
			mLog.wtf(TAG, "checkInternet statusCode " + statusCode);
			mLog.wtf(TAG, "checkInternet isConnect " + isConnect);

		} catch (Exception e) {
			mLog.e(TAG, "checkInternet error url1 " + url1);
			mLog.e(TAG, "checkInternet error " + e);

			try {

				HttpGet httpGet = new HttpGet(url2);
				HttpResponse httpResponse = new DefaultHttpClient()
						.execute(httpGet);

				int statusCode = httpResponse.getStatusLine().getStatusCode();

				if (statusCode == HttpStatus.SC_OK) {
					isConnect = true;
				}

				mLog.wtf(TAG, "checkInternet url2 " + url2);
				mLog.wtf(TAG, "checkInternet statusCode " + statusCode);
				mLog.wtf(TAG, "checkInternet isConnect " + isConnect);

			} catch (Exception e2) {
				mLog.e(TAG, "checkInternet error ur2 " + url2);
				mLog.e(TAG, "checkInternet error " + e2);
			}

		}

		mLog.wtf(TAG, "checkInternet Fin !!! " + isConnect);

		return isConnect;

	}

	/**
	 * Uploads a crash report saved by an earlier run, only when external storage is mounted. The
	 * file is decrypted with the shared key; if decryption returns null the file is deleted,
	 * otherwise the text, prefixed with a banner, is saved as a Parse "Crash_Report" object with
	 * the device maker and model.
	 */
	private void sendNoSendCrash() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			try {
				File dir = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath() + File.separator + "KEF Mobile Setup");

				String fileName = "crash_report.txt";

				final File file = new File(dir, fileName);

				if (file.exists()) {

					FileInputStream fin = new FileInputStream(file);
					// available() is taken as the whole file size, read in a single call.
					int length = fin.available();
					byte[] buffer = new byte[length];
					fin.read(buffer);
					fin.close();

					byte[] srcBytes = EncrypDES3.decryptMode(
							AppConstants.keyBytes, buffer);

					if (srcBytes != null) {

						String decodeCreashReportString = "---------------LASTTIME SEND FAIL CRASH REPORT-------------------\n\n";
						decodeCreashReportString = decodeCreashReportString
								+ new String(srcBytes);

						final ParseObject praseCrashReport = new ParseObject(
								"Crash_Report");

						praseCrashReport.put("A01_MANUFACTURER",
								Build.MANUFACTURER);
						praseCrashReport.put("A02_MODEL",
								Build.MODEL);
						praseCrashReport.put("A03_nosend_crash_reports",
								decodeCreashReportString);
						praseCrashReport
								.saveInBackground(new SaveCallback() {
									@Override
									public void done(ParseException e) {
										// A null exception means the save succeeded; only then is
										// the file deleted, so a failed upload is tried again on
										// the next creation.
										if (e == null) {

											file.delete();

											mLog.wtf(
													TAG,
													"praseCrashReport saveInBackground done : "
															+ e);
										} else {
											mLog.wtf(
													TAG,
													"praseCrashReport saveInBackground Not Succeed : "
															+ e);
										}

									}
								});
					} else {
						file.delete();
					}

				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs on the main thread and handles each action in one branch.
	 */
	private BroadcastReceiver MainServiceBro = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mLog.d(TAG, "BroadcastReceiver " + intent.getAction());

			if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				getScanResultImpl();

			} else if (intent.getAction().equals(AppConstants.KEF_WIFI_CHANGE_STATE)) {

				// While Wi-Fi is going off it is switched back on if auto-open is set; every other
				// state drives wifiChangeImpl, whose exceptions are caught so one bad step doesn't
				// end the receiver.
				if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLING
						|| wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
					mLog.e(TAG, "KEF_WIFI_CHANGE_STATE DISABLED");
					if(enableAutoOpenWifi){
						wifiManager.setWifiEnabled(true);
					}

				} else {
					try {
						wifiChangeImpl();
					} catch (Exception e) {
						mLog.e(TAG, "KEF_WIFI_CHANGE_STATE error " + e);
					}

				}

			} else if (intent.getAction().equals(AppConstants.KEF_WIFI_START_SCAN)) {
				// Starts the search: leave the current network, scan, and open the 60-second
				// window, which also sets the scanning flag.
				wifiManager.disconnect();
				wifiManager.startScan();
				startWifiScanSpeakerTimer();

			} else if (intent.getAction().equals(AppConstants.KEF_WIFI_ENABLE)) {

				wifiManager.setWifiEnabled(true);

			} else if (intent.getAction().equals(AppConstants.KEF_SPEAKER_NO_FOUND_SEA)) {


			} else if (intent.getAction().equals(AppConstants.KEF_WIFI_DISCONNECT)) {

				// The enable action comes back to this receiver and turns Wi-Fi on; the second
				// action goes to whatever screen listens for it.
				sendBro(AppConstants.KEF_WIFI_ENABLE);
				sendBro(AppConstants.KEF_ST_WELCOME_TO_CON_CABLE);

			} else if (intent.getAction().equals(AppConstants.KEF_SEND_SSID_AND_PASSWORD)) {

				// Posting runs on its own thread, so the 90-second watchdog starts at once; the
				// speaker-found action cancels it.
				setSpeakerNameAndNetwork();
				startDlnaScanSpeakerTimer();

			} else if (intent.getAction().equals(AppConstants.KEF_SPEAKER_NO_FOUND_PRE)) {


			} else if (intent.getAction().equals(AppConstants.KEF_DLNA_FOUND_SPEAKER)) {

				closeDlnaScanSpeakerTimer();

			} else if (intent.getAction().equals(AppConstants.KEF_RETRY_CONNECT_TO_DLNA)) {

				// Retry goes back to the router phase; dropping the connection produces state
				// changes that drive the reconnect, and the watchdog restarts.
				enableWifiConnectRouter = true;
				enableConnectSpeaker = false;
				enableStartUPNPService = false;
				wifiManager.disconnect();
				startDlnaScanSpeakerTimer();

			} else if (intent.getAction().equals(AppConstants.KEF_EXIT_APP)) {


			} else if (intent.getAction().equals(AppConstants.KEF_START_WEB_PAGE)) {

				Intent i = new Intent(Intent.ACTION_VIEW);
				// Started from a Service, which has no activity task, so a new task is required.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				String uri = getResources().getString(
						R.string.speaker_cannot_be_found_link);
				mLog.wtf(TAG, "KEF_START_WEB_PAGE  " + uri);
				i.setData(Uri.parse(uri));
				myCon.startActivity(i);

			} else if (intent.getAction().equals(AppConstants.KEF_REFLESH_SPEAKER_NETWORK)) {

				// Re-reads the config; the outcome comes back as the refresh finished or failure
				// broadcast.
				getSpeakerConfig(false);

			} 

		}
	};

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		mLog.d(TAG, TAG + " onStart");

		// Announce that the service has started
		sendBro(AppConstants.KEF_MAIN_SERVICE_START);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mLog.d(TAG, TAG + " onDestroy");
		// Timers are cancelled too so no not-found broadcast fires after the service is gone.
		getApplicationContext().unregisterReceiver(MainServiceBro);
		closeWifiScanSpeakerTimer();
		closeDlnaScanSpeakerTimer();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// No binding: the service is used only through start requests and broadcasts.
		return null;
	}

}
