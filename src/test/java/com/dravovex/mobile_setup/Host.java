package com.dravovex.mobile_setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.dravovex.mobile_setup.system.mLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** What Android does for the app in the tests: services, screens, Wi-Fi and broadcasts. */
final class Host {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static WifiManager wifi() {
		return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
	}

	/** Runs the main looper until the condition holds. */
	static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static MainService startMainService() {
		return Robolectric.buildService(MainService.class).create().startCommand(0, 1).get();
	}

	/**
	 * Each start of the app is a new process on a phone: what an earlier start in this JVM left in
	 * Parse and in the log switch is gone.
	 */
	static void newProcess() throws Exception {
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callStaticMethod(
				Class.forName("com.parse.ParseCorePlugins"), "getInstance"), "reset");
		ReflectionHelpers.callStaticMethod(Class.forName("com.parse.ParsePlugins"), "reset");
		mLog.checkLine(true);
	}

	/** The app starts as the launcher starts it. */
	static MainActivity launch() throws Exception {
		newProcess();
		return Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
	}

	/** Creates and starts the service that the screen asked for, as Android does. */
	static MainService startRequestedService(Activity screen) {
		Intent intent = shadowOf(screen).getNextStartedService();
		assertEquals(MainService.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1).get();
	}

	static <T extends Activity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen, new Intent(app(), screen)).setup().get();
	}

	/** Opens the screen that the given one started last. */
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * The screen gets the action while covered, and again after it was stopped and started: each
	 * time it opens the next screen once.
	 */
	static void opensOnceWhenAway(Class<? extends Activity> screen, String action,
			Class<? extends Activity> next) {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen,
				new Intent(app(), screen)).setup();
		// covered but not stopped: the next screen opens when this one comes back
		controller.pause();
		send(action);
		controller.resume();
		assertEquals(next.getName(),
				shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		// stopped and started again: one next screen, not one for each start
		controller.pause().stop().restart().resume();
		send(action);
		assertEquals(next.getName(),
				shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	static void send(String action) {
		app().sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int count(String action) {
		int n = 0;
		for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
			n += action.equals(intent.getAction()) ? 1 : 0;
		}
		return n;
	}

	static boolean sent(String action) {
		return count(action) > 0;
	}

	/** Waits for a dialog to show, and returns it. */
	static Dialog shownDialog(long millis) throws InterruptedException {
		waitFor("a dialog", millis, () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** The phone finds these networks in a scan. */
	static void scan(String... ssids) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (String ssid : ssids) {
			ScanResult result = new ScanResult();
			result.SSID = ssid;
			result.BSSID = "00:11:22:33:44:55";
			result.capabilities = "[ESS]";
			results.add(result);
		}
		shadowOf(wifi()).setScanResults(results);
		send(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
	}

	/** The phone is connected to this network (null: to none), and says so. */
	static void join(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		if (ssid != null) {
			shadowOf(info).setSSID(ssid);
		}
		shadowOf(wifi()).setConnectionInfo(info);
		NetworkInfo.DetailedState state = ssid != null ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED;
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.valueOf(state.name())));
		send(WifiManager.NETWORK_STATE_CHANGED_ACTION);
	}
}
