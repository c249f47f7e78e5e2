/*
 * Drives every screen of the setup flow through the exit dialog, the Done screen and a device
 * turn. Back opens one exit dialog per screen however often it is pressed, and cancel closes it.
 * OK ends the process with status 0 after finishing the screens, stopping MainService and stopping
 * file logging. Done's buttons open the store page and end the process. A turn rebuilds each
 * screen's views and reopens whichever dialog was showing.
 */
package com.dravovex.mobile_setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.dravovex.mobile_setup.system.AppConstants;
import com.dravovex.mobile_setup.system.mLog;
import com.dravovex.mobile_setup.ui.ConnectCables;
import com.dravovex.mobile_setup.ui.Done;
import com.dravovex.mobile_setup.ui.LinkUpSpeaker;
import com.dravovex.mobile_setup.ui.PowerOn;
import com.dravovex.mobile_setup.ui.PreparingSpeaker;
import com.dravovex.mobile_setup.ui.SearchingSpeaker;
import com.dravovex.mobile_setup.ui.WiFiNetwork;

import java.io.File;
import java.security.Permission;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private static final List<Class<? extends Activity>> SCREENS = List.of(MainActivity.class, ConnectCables.class,
			LinkUpSpeaker.class, PowerOn.class, SearchingSpeaker.class, WiFiNetwork.class, PreparingSpeaker.class,
			Done.class);
	private static final String STORE = "https://play.google.com/store/apps/details?id=com.dravovex.KEF_Remote.GUI";

	/**
	 * Carries the status System.exit was given, so the test can read it while the JVM keeps
	 * running.
	 */
	private static class ExitRefused extends SecurityException {
		final int status;

		ExitRefused(int status) {
			this.status = status;
		}
	}

	/** Clicks the view and returns the status the process would have ended with. */
	private static int clickToExit(View view) {
		SecurityManager previous = System.getSecurityManager();
		// checkPermission allows everything, so only the exit check differs from running with no
		// manager. Each System.exit call then throws instead of ending the JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new ExitRefused(status);
			}
		});
		try {
			view.performClick();
			// fail throws, so this return only completes the method's paths.
			fail("the process did not end");
			return -1;
		} catch (ExitRefused exit) {
			return exit.status;
		} finally {
			// Restored even when the click throws, so later code runs without the exit check.
			System.setSecurityManager(previous);
		}
	}

	private static void back(Activity screen) {
		// A down event alone opens the exit dialog, as the first test shows.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backShowsOneExitDialogThatCancelClosesAndOkEndsTheApp() throws Exception {
		MainActivity welcome = Host.launch();
		MainService service = Host.startRequestedService(welcome);
		Activity screen = welcome;
		for (Class<? extends Activity> type : SCREENS) {
			screen = type == MainActivity.class ? welcome : Host.open(type);
			int shown = ShadowDialog.getShownDialogs().size();
			// Two presses must still add exactly one dialog.
			back(screen);
			back(screen);
			assertEquals(type.getSimpleName(), shown + 1, ShadowDialog.getShownDialogs().size());
			Dialog exit = ShadowDialog.getLatestDialog();
			assertTrue(exit.isShowing());
			exit.findViewById(R.id.exit_cancel).performClick();
			assertFalse(exit.isShowing());
		}

		// The loop ends on Done, whose exit dialog is opened again here so its OK can be clicked.
		back(screen);
		File log = new File(mLog.getDir(), "mobile_setup_log.txt");
		assertEquals(0, clickToExit(ShadowDialog.getLatestDialog().findViewById(R.id.exit_ok)));
		// A line logged after exit must leave the file length unchanged, which shows exit switched
		// file logging off.
		long length = log.length();
		mLog.d("ScreensTest", "after the exit");
		assertEquals(length, log.length());
		assertTrue(welcome.isFinishing() && screen.isFinishing());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void doneOpensTheStorePageAndQuits() throws Exception {
		Done done = Host.open(Done.class);
		done.findViewById(R.id.androidapp_link).performClick();
		Intent store = shadowOf(done).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(STORE, store.getDataString());
		assertFalse(done.isFinishing());

		assertEquals(0, clickToExit(done.findViewById(R.id.download_neutral)));
		// The download button starts the store page before ending the process.
		assertEquals(STORE, shadowOf(done).getNextStartedActivity().getDataString());
		assertTrue(done.isFinishing());

		Done again = Host.open(Done.class);
		assertEquals(0, clickToExit(again.findViewById(R.id.exit_neutral)));
		assertTrue(again.isFinishing());
	}

	private static void turn(ActivityController<? extends Activity> controller) {
		// Copying the current configuration and changing only the orientation gives a real change,
		// so the controller recreates the screen.
		Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(turned);
	}

	@Test
	public void turningTheDeviceRebuildsEachScreenAndKeepsAnOpenDialogOpen() throws Exception {
		Host.newProcess();
		Host.startMainService();
		for (Class<? extends Activity> type : SCREENS) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type,
					new Intent(Host.app(), type).putExtra(AppConstants.Activity_Flag, AppConstants.Activity_Flag)).setup();
			Activity screen = controller.get();
			back(screen);
			Dialog before = ShadowDialog.getLatestDialog();
			View layout = screen.findViewById(android.R.id.content);
			View oldChild = ((android.view.ViewGroup) layout).getChildAt(0);
			turn(controller);
			assertNotSame(type.getSimpleName(), oldChild, ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0));
			// The dialog after the turn must be a new object that is showing, so each screen
			// builds its dialog again.
			assertNotSame(before, ShadowDialog.getLatestDialog());
			assertTrue(type.getSimpleName(), ShadowDialog.getLatestDialog().isShowing());
		}
		for (Class<? extends Activity> type : List.of(SearchingSpeaker.class, PreparingSpeaker.class)) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
			Host.send(type == SearchingSpeaker.class ? AppConstants.KEF_SPEAKER_NO_FOUND_SEA : AppConstants.KEF_SPEAKER_NO_FOUND_PRE);
			Dialog notFound = ShadowDialog.getLatestDialog();
			assertTrue(notFound.isShowing());
			turn(controller);
			// The old not-found dialog is dismissed on the turn, and a new one with a retry button
			// shows in its place.
			assertFalse(notFound.isShowing());
			assertNotSame(notFound, ShadowDialog.getLatestDialog());
			assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.retry_neutral) != null
					&& ShadowDialog.getLatestDialog().isShowing());
			// Runs any posted work before the next screen is built.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
