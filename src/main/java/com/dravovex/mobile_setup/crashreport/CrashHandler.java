/*
 * Installs one shared handler for uncaught exceptions. Before it passes each exception on to the
 * handler it replaced, it writes a report of device, Android version, app version and stack trace,
 * encrypted with EncrypDES3 under AppConstants.keyBytes, into the folder from mLog.getDir(). init
 * must run first with a Context, which gives the version name and makes this the default handler.
 */
package com.dravovex.mobile_setup.crashreport;

import android.content.Context;
import android.os.Build;

import com.dravovex.mobile_setup.system.AppConstants;
import com.dravovex.mobile_setup.system.EncrypDES3;
import com.dravovex.mobile_setup.system.mLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The default uncaught-exception handler: it writes the crash report, DES3-encrypted, to
 * crash_report.txt in the log folder, where the next start finds it, then hands the exception on
 * to the handler it replaced.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = CrashHandler.class.getSimpleName();
	private static CrashHandler instance = new CrashHandler();
	private Thread.UncaughtExceptionHandler defaultHandler;
	private Context myCon;

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context con) {
		myCon = con;
		// The check keeps a second init from recording this handler as its own predecessor, which
		// would make uncaughtException call itself.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		mLog.e(TAG, "uncaughtException " + ex);
		saveCrashReport(ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * Each crash overwrites the file, so only the latest report is kept. Any failure is caught and
	 * only logged, including a null result from encryptMode, which makes write throw.
	 */
	private void saveCrashReport(Throwable ex) {
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		String report = "Device : " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
				+ "Android : " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")\n"
				+ "Version : " + getVersionName() + "\n\n" + trace;
		try {
			File dir = mLog.getDir();
			dir.mkdirs();
			FileOutputStream out = new FileOutputStream(new File(dir, "crash_report.txt"));
			try {
				out.write(EncrypDES3.encryptMode(AppConstants.keyBytes, report.getBytes("UTF-8")));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			mLog.e(TAG, "saveCrashReport error " + e);
		}
	}

	private String getVersionName() {
		try {
			return myCon.getPackageManager().getPackageInfo(myCon.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// With no version name, the report reads "Version : null".
			return null;
		}
	}
}
