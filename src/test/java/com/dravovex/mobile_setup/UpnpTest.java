/*
 * Tests the end of the setup, where PreparingSpeaker waits for the speaker to appear on the home
 * network. setUp starts a SpeakerStandIn and puts the speaker's SSID, name, network and password
 * into static fields of MainService and WiFiNetwork. tearDown sends KEF_DLNA_FOUND_SPEAKER and
 * stops the speaker. The tests cover a UPnP search through CreatMediaServer that opens Done, and
 * the timeout dialog's retry and back buttons. They also check which devices
 * BrowseRegistryListener takes for the speaker.
 */
package com.dravovex.mobile_setup;

import static com.dravovex.mobile_setup.Host.join;
import static com.dravovex.mobile_setup.Host.next;
import static com.dravovex.mobile_setup.Host.open;
import static com.dravovex.mobile_setup.Host.send;
import static com.dravovex.mobile_setup.Host.sent;
import static com.dravovex.mobile_setup.Host.waitFor;
import static com.dravovex.mobile_setup.Host.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.dravovex.mobile_setup.system.AppConstants;
import com.dravovex.mobile_setup.ui.ConnectCables;
import com.dravovex.mobile_setup.ui.Done;
import com.dravovex.mobile_setup.ui.PreparingSpeaker;
import com.dravovex.mobile_setup.ui.WiFiNetwork;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.teleal.cling.model.meta.DeviceDetails;
import org.teleal.cling.model.meta.DeviceIdentity;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.types.UDN;

import standin.SpeakerStandIn;

@RunWith(RobolectricTestRunner.class)
public class UpnpTest {
	private SpeakerStandIn speaker;

	@Before
	public void setUp() throws Exception {
		speaker = new SpeakerStandIn("Speaker_AB12CD", "Study", "Home(WPA2-PSK CCMP)").start();
		AppConstants.SpeakerAddress = speaker.address();
		// The SSID is held in double quotes, the form Android's WifiConfiguration uses for a named
		// network.
		MainService.curSpeakerSSID = "\"Speaker_AB12CD\"";
		WiFiNetwork.curSpeakerName = "Study";
		WiFiNetwork.curNetwork = "Home(WPA2-PSK CCMP)";
		WiFiNetwork.curPassword = "secret123";
		wifi().setWifiEnabled(true);
	}

	@After
	public void tearDown() {
		// stops MainService's 90 s timer, which would otherwise fire into a later test
		send(AppConstants.KEF_DLNA_FOUND_SPEAKER);
		speaker.stop();
	}

	@Test
	public void upnpSearchFindsTheSpeakerOnTheHomeNetworkAndOpensDone() throws Exception {
		Host.startMainService();
		PreparingSpeaker preparing = open(PreparingSpeaker.class);
		// Builds CreatMediaServer by hand and registers its binder with the shadow application, so
		// binding from PreparingSpeaker with this intent connects to this instance.
		CreatMediaServer upnp = Robolectric.buildService(CreatMediaServer.class).create().get();
		Intent bind = new Intent(preparing, CreatMediaServer.class);
		shadowOf(Host.app()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(preparing, CreatMediaServer.class), upnp.onBind(bind));

		send(AppConstants.KEF_START_UPNP_SERVICE);
		// The search sends on its own thread and the description is fetched over the network, so
		// the test waits up to 15000 ms for PreparingSpeaker to start its next screen.
		waitFor("Done", 15000, () -> shadowOf(preparing).peekNextStartedActivity() != null);
		next(preparing, Done.class);
		assertTrue(sent(AppConstants.KEF_DLNA_FOUND_SPEAKER));
		upnp.onDestroy();
	}

	@Test
	public void doneOpensOnceWhenTheSpeakerIsFoundWhilePreparingIsAway() {
		Host.opensOnceWhenAway(PreparingSpeaker.class, AppConstants.KEF_DLNA_FOUND_SPEAKER, Done.class);
	}

	@Test
	public void preparingTimeoutShowsNotFoundDialogWithBackAndRetry() throws Exception {
		Host.startMainService();
		PreparingSpeaker preparing = open(PreparingSpeaker.class);
		send(AppConstants.KEF_SEND_SSID_AND_PASSWORD);
		// 100000 ms is past the 90 s timer that tearDown stops, so the not-found dialog has had
		// time to show.
		Dialog dialog = Host.shownDialog(100000);

		// Counting first lets the checks below find the network retry adds at index joined: with
		// one network configured before, the size must become 2 and the new entry sits at index 1.
		int joined = wifi().getConfiguredNetworks().size();
		dialog.findViewById(R.id.retry_neutral).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		join(null);
		assertEquals(joined + 1, wifi().getConfiguredNetworks().size());
		// Only the name before the parenthesised security part is used, in quotes: Home(WPA2-PSK
		// CCMP) becomes "Home".
		assertEquals("\"Home\"", wifi().getConfiguredNetworks().get(joined).SSID);

		// Retry dismissed the dialog, so it is shown again to test its back button.
		dialog.show();
		dialog.findViewById(R.id.back_neutral).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		next(preparing, ConnectCables.class);
	}

	@Test
	public void onlyTheDeviceNamedAfterTheSpeakerWithItsSetupIdIsTheSpeaker() {
		BrowseRegistryListener listener = new BrowseRegistryListener(Host.app());
		// Only the first row is found; each other row changes one input: the friendly name Kitchen
		// instead of Study, a UDN ending ffffff instead of ab12cd, or a setup SSID without the
		// underscore.
		String[][] cases = { // friendly name, UDN, setup SSID, found
				{ "Wireless Speaker Study", "5f9ec1b3-ab12cd", "\"Speaker_AB12CD\"", "found" },
				{ "Wireless Speaker Kitchen", "5f9ec1b3-ab12cd", "\"Speaker_AB12CD\"", "" },
				{ "Wireless Speaker Study", "5f9ec1b3-ffffff", "\"Speaker_AB12CD\"", "" },
				{ "Wireless Speaker Study", "5f9ec1b3-ab12cd", "\"SpeakerAB12CD\"", "" } };
		for (String[] c : cases) {
			MainService.curSpeakerSSID = c[2];
			// The device goes straight to the listener with a null registry, with no search
			// involved.
			listener.remoteDeviceAdded(null, new RemoteDevice(new DeviceIdentity(new UDN(c[1])), new DeviceDetails(c[0])));
			// Runs the main looper so that a broadcast posted there is recorded before the check.
			shadowOf(Looper.getMainLooper()).idle();
			List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
			assertEquals(c[0] + " " + c[1] + " " + c[2], !c[3].isEmpty(), sent(AppConstants.KEF_DLNA_FOUND_SPEAKER));
			sent.clear();
		}
	}
}
