/*
 * Checks one launch end to end. The welcome layout shows, and a toast and the first encrypted log
 * record both carry the version. CrashHandler is the default handler and Parse is initialised. The
 * service the screen asks for registers for scan requests, and its start broadcast is the last one
 * sent.
 */
package com.dravovex.mobile_setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dravovex.mobile_setup.crashreport.CrashHandler;
import com.dravovex.mobile_setup.system.AppConstants;
import com.dravovex.mobile_setup.system.EncrypDES3;
import com.dravovex.mobile_setup.system.mLog;
import com.parse.Parse;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherOpensWelcomePageAndStartsMainService() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File logFile = new File(mLog.getDir(), "mobile_setup_log.txt");
		// Deleted first, so the first record read below is the one this launch wrote.
		logFile.delete();
		MainActivity activity = Host.launch();

		assertNotNull(activity.findViewById(R.id.welcome_test));
		assertEquals("Version : 1.0", ShadowToast.getTextOfLatestToast());
		assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

		DataInputStream log = new DataInputStream(new FileInputStream(logFile));
		// Each record is an int length followed by that many encrypted bytes, the layout
		// mLog.writeToSD writes.
		byte[] first = new byte[log.readInt()];
		log.readFully(first);
		log.close();
		String banner = new String(EncrypDES3.decryptMode(AppConstants.keyBytes, first), "UTF-8");
		assertTrue(banner, banner.contains("Version : 1.0"));

		try {
			// Adding an interceptor throws IllegalStateException once Parse is initialised, so the
			// exception is the expected outcome and reaching fail means it was not.
			Parse.addParseNetworkInterceptor(null);
			fail("Parse is not initialised");
		} catch (IllegalStateException initialised) {
		}

		Host.startRequestedService(activity);
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(AppConstants.KEF_WIFI_START_SCAN)));
		assertEquals(AppConstants.KEF_MAIN_SERVICE_START, shadowOf(app).getBroadcastIntents()
				.get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
	}
}
