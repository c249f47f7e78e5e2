/*
 * Checks that the log file holds no readable text, and that the welcome screen's decode button
 * writes a plain copy containing the start banner and the onCreate line, then shows a toast.
 */
package com.dravovex.mobile_setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravovex.mobile_setup.system.mLog;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
	@Test
	public void decodeButtonWritesAPlainCopyOfTheEncryptedLog() throws Exception {
		MainActivity welcome = Host.launch();
		File log = new File(mLog.getDir(), "mobile_setup_log.txt");
		// ISO-8859-1 maps each byte to one char, so any bytes can be searched as text.
		assertTrue(!new String(Files.readAllBytes(log.toPath()), "ISO-8859-1").contains("MainActivity onCreate"));

		welcome.findViewById(R.id.decodeBtn).performClick();
		String plain = new String(Files.readAllBytes(new File(mLog.getDir(), "mobile_setup_log_decode.txt").toPath()), "UTF-8");
		assertTrue(plain, plain.contains("Version : 1.0") && plain.contains("D/MainActivity: MainActivity onCreate"));
		assertEquals("deCodeFile fin", ShadowToast.getTextOfLatestToast());
	}
}
