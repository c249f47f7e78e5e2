/*
 * Walks the setup wizard from the welcome screen to PreparingSpeaker against a SpeakerStandIn with
 * setup SSID Speaker_AB12CD, name Kitchen and two networks. searchToForm drives the path most
 * tests share: start MainService, open SearchingSpeaker and ask for a scan. It then offers a scan
 * result holding the setup network, joins it and waits for the Wi-Fi form. Other tests cover the
 * step buttons, the search timeout dialog, refresh, and sending the settings. They also check the
 * Wi-Fi configuration built for each cipher.
 */
package com.dravovex.mobile_setup;

import static com.dravovex.mobile_setup.Host.join;
import static com.dravovex.mobile_setup.Host.next;
import static com.dravovex.mobile_setup.Host.open;
import static com.dravovex.mobile_setup.Host.scan;
import static com.dravovex.mobile_setup.Host.send;
import static com.dravovex.mobile_setup.Host.sent;
import static com.dravovex.mobile_setup.Host.waitFor;
import static com.dravovex.mobile_setup.Host.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiConfiguration;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.dravovex.mobile_setup.system.AppConstants;
import com.dravovex.mobile_setup.ui.ConnectCables;
import com.dravovex.mobile_setup.ui.LinkUpSpeaker;
import com.dravovex.mobile_setup.ui.PowerOn;
import com.dravovex.mobile_setup.ui.PreparingSpeaker;
import com.dravovex.mobile_setup.ui.SearchingSpeaker;
import com.dravovex.mobile_setup.ui.WiFiNetwork;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpeakerStandIn;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {
	private SpeakerStandIn speaker;

	@Before
	public void setUp() throws Exception {
		speaker = new SpeakerStandIn("Speaker_AB12CD", "Kitchen", "Home(WPA2-PSK CCMP)", "Cafe(NONE)").start();
		AppConstants.SpeakerAddress = speaker.address();
		// readedWifiNetwork is static and outlives a test, so it is emptied to let
		// searchJoinsTheSetupNetworkAndReadsTheSpeaker expect exactly this speaker's two networks.
		MainService.readedWifiNetwork.clear();
		wifi().setWifiEnabled(true);
	}

	@After
	public void tearDown() {
		// stops MainService's 90 s timer, which would otherwise fire into a later test
		send(AppConstants.KEF_DLNA_FOUND_SPEAKER);
		speaker.stop();
	}

	/** The search, from the scan request to the Wi-Fi form. */
	private WiFiNetwork searchToForm() throws Exception {
		Host.startMainService();
		SearchingSpeaker searching = open(SearchingSpeaker.class);
		send(AppConstants.KEF_WIFI_START_SCAN);
		// The scan offers a neighbouring network and the setup network; the checks expect the
		// setup network to be configured last, quoted and open, with key management NONE.
		scan("Neighbour", speaker.setupSsid);
		assertEquals("\"" + speaker.setupSsid + "\"", lastConfigured().SSID);
		assertTrue(lastConfigured().allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		join(speaker.setupSsid);
		// The speaker is read after joining, so the test waits up to 10000 ms for SearchingSpeaker
		// to start the form.
		waitFor("the Wi-Fi form", 10000, () -> shadowOf(searching).peekNextStartedActivity() != null);
		return next(searching, WiFiNetwork.class);
	}

	/**
	 * The checks take the last configured network as the one the app just added; with none
	 * configured, size minus one is -1 and get throws IndexOutOfBoundsException.
	 */
	private static WifiConfiguration lastConfigured() {
		List<WifiConfiguration> networks = wifi().getConfiguredNetworks();
		return networks.get(networks.size() - 1);
	}

	private static void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	/**
	 * Calls the spinner's listener itself, with no view and the position also as the id, so the
	 * form reacts as to a user's pick.
	 */
	private static void select(WiFiNetwork form, int position) {
		Spinner spinner = form.findViewById(R.id.choose_network_spinner);
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
	}

	@Test
	public void welcomeNextOpensConnectCablesWithWifiOnOrTurnsItOn() throws Exception {
		MainActivity welcome = Host.launch();
		welcome.findViewById(R.id.next_neutral).performClick();
		next(welcome, ConnectCables.class);

		// The second case needs MainService running: Next is pressed with Wi-Fi off, and after
		// KEF_MAIN_ACTIVITY_START the test expects Wi-Fi on again and ConnectCables next.
		Host.startRequestedService(welcome);
		wifi().setWifiEnabled(false);
		welcome.findViewById(R.id.next_neutral).performClick();
		send(AppConstants.KEF_MAIN_ACTIVITY_START);
		assertTrue(wifi().isWifiEnabled());
		next(welcome, ConnectCables.class);
	}

	@Test
	public void wizardStepsLeadToSearchingSpeakerAndAskForAScan() {
		ConnectCables cables = open(ConnectCables.class);
		cables.findViewById(R.id.next_neutral).performClick();
		LinkUpSpeaker link = next(cables, LinkUpSpeaker.class);
		link.findViewById(R.id.next_neutral).performClick();
		PowerOn power = next(link, PowerOn.class);
		// The power-on picture's AnimationDrawable background must be running once the screen is
		// open.
		assertTrue(((AnimationDrawable) ((ImageView) power.findViewById(R.id.power_on_img)).getBackground()).isRunning());
		power.findViewById(R.id.next_neutral).performClick();
		// Next on PowerOn sends the scan request as well as opening SearchingSpeaker.
		assertTrue(sent(AppConstants.KEF_WIFI_START_SCAN));
		next(power, SearchingSpeaker.class);
	}

	@Test
	public void searchJoinsTheSetupNetworkAndReadsTheSpeaker() throws Exception {
		searchToForm();
		assertEquals("Kitchen", MainService.readedSpeakerName);
		// The networks keep the speaker's order and their security part in parentheses; the Wi-Fi
		// form drops that part only for display.
		assertEquals(List.of("Home(WPA2-PSK CCMP)", "Cafe(NONE)"), MainService.readedWifiNetwork);
		assertEquals("\"" + speaker.setupSsid + "\"", MainService.curSpeakerSSID);
	}

	@Test
	public void searchReadsAtOnceOnTheSetupNetworkAndLeavesAnyOther() throws Exception {
		Host.startMainService();
		SearchingSpeaker searching = open(SearchingSpeaker.class);
		send(AppConstants.KEF_WIFI_START_SCAN);
		// Joining a network other than the setup one must configure nothing.
		join("Neighbour");
		assertTrue(wifi().getConfiguredNetworks().isEmpty());
		// Joining the setup network with no scan result is enough for the speaker to be read and
		// the form to open.
		join(speaker.setupSsid);
		waitFor("the Wi-Fi form", 10000, () -> shadowOf(searching).peekNextStartedActivity() != null);
		next(searching, WiFiNetwork.class);

		// joining the setup network, but the phone went to another one: a new scan finds it again
		send(AppConstants.KEF_WIFI_START_SCAN);
		join(null);
		scan(speaker.setupSsid);
		// After the rescan one network is configured; the count reaching 2 when the phone moves to
		// Neighbour shows the app adding a configuration instead of leaving the phone there.
		assertEquals(1, wifi().getConfiguredNetworks().size());
		join("Neighbour");
		assertEquals(2, wifi().getConfiguredNetworks().size());
	}

	@Test
	public void theFormOpensOnceWhenTheSpeakerIsReadWhileTheSearchIsAway() {
		Host.opensOnceWhenAway(SearchingSpeaker.class, AppConstants.KEF_ST_SEA_SPK_TO_WIFI_NET,
				WiFiNetwork.class);
	}

	@Test
	public void searchTimeoutShowsNotFoundDialogWithBackRetryAndHelp() throws Exception {
		Host.startMainService();
		SearchingSpeaker searching = open(SearchingSpeaker.class);
		send(AppConstants.KEF_WIFI_START_SCAN);
		// The not-found dialog is expected within 70000 ms of the scan request.
		Dialog dialog = Host.shownDialog(70000);

		dialog.findViewById(R.id.speaker_cannot_be_found_text).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The help link is looked for among the application's started activities, as an
		// ACTION_VIEW of the speaker_cannot_be_found_link string.
		Intent help = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals(Host.app().getString(R.string.speaker_cannot_be_found_link), help.getDataString());

		dialog.findViewById(R.id.retry_neutral).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// After retry, a new scan configures the setup network again.
		scan(speaker.setupSsid);
		assertEquals("\"" + speaker.setupSsid + "\"", lastConfigured().SSID);

		dialog.show();
		// Back with Wi-Fi off must turn Wi-Fi on as well as return to ConnectCables.
		wifi().setWifiEnabled(false);
		dialog.findViewById(R.id.back_neutral).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(wifi().isWifiEnabled());
		next(searching, ConnectCables.class);
	}

	@Test
	public void wifiFormShowsTheSpeakerAndSendsTheSettings() throws Exception {
		WiFiNetwork form = searchToForm();
		assertEquals("Kitchen", ((EditText) form.findViewById(R.id.edit_speaker_name)).getText().toString());
		Spinner spinner = form.findViewById(R.id.choose_network_spinner);
		// Each network shows without its security part, Home(WPA2-PSK CCMP) as Home; the password
		// field is shown since the first entry is secured.
		assertEquals(2, spinner.getAdapter().getCount());
		assertEquals("Home", spinner.getAdapter().getItem(0));
		assertEquals("Cafe", spinner.getAdapter().getItem(1));
		assertTrue(form.findViewById(R.id.edit_input_network_password).isShown());

		type(form, R.id.edit_input_network_password, "secret123");
		form.findViewById(R.id.next_neutral).performClick();
		assertTrue(sent(AppConstants.KEF_SEND_SSID_AND_PASSWORD));
		next(form, PreparingSpeaker.class);
	}

	@Test
	public void wifiFormNextNeedsANameAndAPasswordWhereAsked() throws Exception {
		WiFiNetwork form = searchToForm();
		// Each Next below has one required field empty, so no screen may start and no settings
		// broadcast may go out.
		type(form, R.id.edit_speaker_name, "");
		type(form, R.id.edit_input_network_password, "secret123");
		form.findViewById(R.id.next_neutral).performClick();
		assertNull(shadowOf(form).getNextStartedActivity());

		type(form, R.id.edit_speaker_name, "Study");
		type(form, R.id.edit_input_network_password, "");
		form.findViewById(R.id.next_neutral).performClick();
		assertNull(shadowOf(form).getNextStartedActivity());
		assertFalse(sent(AppConstants.KEF_SEND_SSID_AND_PASSWORD));

		// an open network asks no password
		select(form, 1);
		// Picking row 1, Cafe(NONE), hides the password field as INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, form.findViewById(R.id.edit_input_network_password).getVisibility());
		form.findViewById(R.id.next_neutral).performClick();
		next(form, PreparingSpeaker.class);
		// The empty password is accepted for the open network, and curNetwork keeps the full entry
		// with its security part.
		assertEquals("", WiFiNetwork.curPassword);
		assertEquals("Cafe(NONE)", WiFiNetwork.curNetwork);
	}

	@Test
	public void refreshRedrawsTheListOrIsUsableAgainAfterAFailure() throws Exception {
		WiFiNetwork form = searchToForm();
		speaker.stop();
		// A new speaker on the same setup SSID, named Hall, with three networks; refresh must pick
		// up all of them.
		speaker = new SpeakerStandIn(speaker.setupSsid, "Hall", "Office(WPA2-PSK CCMP)", "Home(WPA2-PSK CCMP)",
				"Cafe(NONE)").start();
		// The new speaker has its own address, so the app is pointed at it.
		AppConstants.SpeakerAddress = speaker.address();
		form.findViewById(R.id.reflesh_neutral).performClick();
		Spinner spinner = form.findViewById(R.id.choose_network_spinner);
		// Three entries with Office first, and the name Hall, show both the list and the name were
		// read again.
		waitFor("the new list", 10000, () -> spinner.getAdapter().getCount() == 3);
		assertEquals("Office", spinner.getAdapter().getItem(0));
		assertEquals("Hall", ((EditText) form.findViewById(R.id.edit_speaker_name)).getText().toString());

		speaker.stop();
		form.findViewById(R.id.reflesh_neutral).performClick();
		// With the speaker stopped, refresh must end in KEF_REFLESH_SPEAKER_NETWORK_FAIL; one more
		// press must then send exactly one more KEF_REFLESH_SPEAKER_NETWORK, so the button works
		// again.
		waitFor("the failure", 10000, () -> sent(AppConstants.KEF_REFLESH_SPEAKER_NETWORK_FAIL));
		int asked = Host.count(AppConstants.KEF_REFLESH_SPEAKER_NETWORK);
		form.findViewById(R.id.reflesh_neutral).performClick();
		assertEquals(asked + 1, Host.count(AppConstants.KEF_REFLESH_SPEAKER_NETWORK));
		// Restarts the speaker, which tearDown stops.
		speaker.start();
	}

	@Test
	public void sentSettingsReachTheSpeakerThenThePhoneJoinsHomeAndStartsUpnp() throws Exception {
		WiFiNetwork form = searchToForm();
		type(form, R.id.edit_speaker_name, "Study");
		type(form, R.id.edit_input_network_password, "secret123");
		form.findViewById(R.id.next_neutral).performClick();
		assertEquals(PreparingSpeaker.class.getName(),
				shadowOf(form).getNextStartedActivity().getComponent().getClassName());
		// The speaker gets the full network entry, security part included, while the phone's
		// configuration below uses just the name.
		waitFor("the settings on the speaker", 10000, () -> "Home(WPA2-PSK CCMP)".equals(speaker.ssid));
		assertEquals("Study", speaker.name);
		assertEquals("secret123", speaker.passphrase);

		join(null);
		WifiConfiguration home = lastConfigured();
		assertEquals("\"Home\"", home.SSID);
		// Android takes a WPA passphrase in double quotes, so secret123 is stored quoted.
		assertEquals("\"secret123\"", home.preSharedKey);
		// UPnP must not start while Home is only configured, only once the phone is on Home.
		assertFalse(sent(AppConstants.KEF_START_UPNP_SERVICE));
		join("Home");
		assertTrue(sent(AppConstants.KEF_START_UPNP_SERVICE));
	}

	@Test
	public void eachCipherTheSpeakerNamesReachesWifiConnect() {
		Host.startMainService();
		String[][] cases = { { "Open(NONE)", "NONE" }, { "Old(WEP)", "WEP" },
				{ "Mixed(WPA2-PSK CCMP TKIP)", "TKIP" }, { "New(WPA2-PSK CCMP)", "CCMP" } };
		for (String[] c : cases) {
			WiFiNetwork.curNetwork = c[0];
			WiFiNetwork.curPassword = "secret123";
			// Each case asks for a connection with KEF_RETRY_CONNECT_TO_DLNA and reads the
			// configuration left last.
			send(AppConstants.KEF_RETRY_CONNECT_TO_DLNA);
			join(null);
			WifiConfiguration config = lastConfigured();
			// The SSID is the text before the first parenthesis, quoted: Mixed(WPA2-PSK CCMP TKIP)
			// gives "Mixed".
			assertEquals("\"" + c[0].split("\\(")[0] + "\"", config.SSID);
			// Expected per case: key management NONE for NONE and WEP, the quoted password as WEP
			// key 0 only for WEP, the TKIP pairwise cipher only for TKIP, and CCMP for both TKIP
			// and CCMP; the cipher name is the failure message.
			assertEquals(c[1], c[1].equals("NONE") || c[1].equals("WEP"),
					config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
			assertEquals(c[1], c[1].equals("WEP"), "\"secret123\"".equals(config.wepKeys[0]));
			assertEquals(c[1], c[1].equals("TKIP"), config.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.TKIP));
			assertEquals(c[1], c[1].equals("TKIP") || c[1].equals("CCMP"),
					config.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.CCMP));
		}
	}
}
