/*
 * Checks the crash report's round trip. A crash on another thread leaves an encrypted report and
 * still reaches the previous handler. The next start of MainService uploads it through Parse and
 * deletes it. A report that doesn't decrypt is deleted without upload, and nothing is uploaded
 * while the internet check fails. Parse requests are rerouted to port 80 on this machine, where
 * the upload tests start their backend.
 */
package com.dravovex.mobile_setup;

import static com.dravovex.mobile_setup.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.dravovex.mobile_setup.system.AppConstants;
import com.dravovex.mobile_setup.system.EncrypDES3;
import com.dravovex.mobile_setup.system.mLog;
import com.parse.Parse;
import com.parse.http.ParseHttpRequest;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import standin.ParseStandIn;

/** Runs with www.baidu.com and www.google.com resolving to this machine (see pom.xml). */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
	/**
	 * Static, so the interceptor is added only once for all tests of this class in the JVM.
	 */
	private static boolean parseRedirected;
	private ParseStandIn backend;
	private final File report = new File(mLog.getDir(), "crash_report.txt");

	@Before
	public void setUp() {
		if (!parseRedirected) {
			Parse.addParseNetworkInterceptor(chain -> {
				ParseHttpRequest request = chain.getRequest();
				// The regex replaces just the scheme and host, so each request keeps its path and
				// query but goes to port 80 here.
				return chain.proceed(new ParseHttpRequest.Builder(request)
						.setUrl(request.getUrl().replaceFirst("^https?://[^/]+", "http://127.0.0.1:80")).build());
			});
			parseRedirected = true;
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		if (backend != null) {
			backend.stop();
		}
	}

	private static void startApp() throws Exception {
		Host.startRequestedService(Host.launch());
	}

	@Test
	public void crashLeavesAReportThatTheNextStartUploads() throws Exception {
		AtomicReference<Throwable> previous = new AtomicReference<Throwable>();
		// Set before launch, so CrashHandler.init records this as the handler to pass each
		// exception on to.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.set(e));
		Host.launch(); // no MainService, so no internet check of this start can meet the upload's backend
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("speaker setup crashed");
		});
		crashing.start();
		crashing.join();
		assertEquals("speaker setup crashed", previous.get().getMessage());
		// decryptMode returns null when the bytes don't decrypt, and this String constructor would
		// then throw.
		String text = new String(EncrypDES3.decryptMode(AppConstants.keyBytes, Files.readAllBytes(report.toPath())), "UTF-8");
		assertTrue(text, text.contains("Version : 1.0") && text.contains("IllegalStateException: speaker setup crashed"));

		backend = new ParseStandIn().start(80);
		startApp();
		// The report's disappearance marks the end of the start's handling of it, and only then
		// are the uploaded objects counted.
		waitFor("the upload", 15000, () -> !report.exists());
		assertEquals(1, backend.objects.size());
		JSONObject uploaded = new JSONObject(backend.objects.get(0));
		assertTrue(uploaded.getString("A03_nosend_crash_reports").contains("speaker setup crashed"));
	}

	@Test
	public void reportThatDoesNotDecryptIsDeletedWithoutUpload() throws Exception {
		report.getParentFile().mkdirs();
		Files.write(report.toPath(), "not encrypted".getBytes());
		backend = new ParseStandIn().start(80);
		startApp();
		waitFor("the deletion", 15000, () -> !report.exists());
		assertTrue(backend.objects.isEmpty());
	}

	@Test
	public void noUploadWhenTheInternetCheckFails() throws Exception {
		report.getParentFile().mkdirs();
		Files.write(report.toPath(), EncrypDES3.encryptMode(AppConstants.keyBytes, "a report".getBytes()));
		startApp();
		// With no backend on port 80, the internet check fails. The sleep and idle let that check
		// finish before the asserts.
		Thread.sleep(2000);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(report.exists());
		assertFalse(AppConstants.isConnectToInternet);
	}
}
