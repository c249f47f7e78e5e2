package com.dravovex.mobile_setup.system;

import android.os.Environment;
import android.util.Log;

import com.dravovex.mobile_setup.BuildConfig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: each line goes to android.util.Log in debug builds and into the log file. The
 * file is a run of DES3-encrypted records (a length, then the encrypted text), one a write.
 */
public class mLog {
	private static final String LOG_FILE = "mobile_setup_log.txt";
	private static final String DECODE_FILE = "mobile_setup_log_decode.txt";
	private static boolean lineEnable = true;
	private static final SimpleDateFormat TIME = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

	/** The folder of the log and crash files, the one MainService reads the crash report from. */
	public static File getDir() {
		return new File(Environment.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator + "KEF Mobile Setup");
	}

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) Log.d(tag, msg);
		writeLine("D", tag, msg);
	}

	public static void i(String tag, String msg) {
		if (BuildConfig.DEBUG) Log.i(tag, msg);
		writeLine("I", tag, msg);
	}

	public static void w(String tag, String msg) {
		if (BuildConfig.DEBUG) Log.w(tag, msg);
		writeLine("W", tag, msg);
	}

	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG) Log.e(tag, msg);
		writeLine("E", tag, msg);
	}

	public static void wtf(String tag, String msg) {
		if (BuildConfig.DEBUG) Log.wtf(tag, msg);
		writeLine("WTF", tag, msg);
	}

	private static synchronized void writeLine(String level, String tag, String msg) {
		writeToSD(TIME.format(new Date()) + " " + level + "/" + tag + ": " + msg + "\n");
	}

	/** Switches writing the log file on or off. */
	public static void checkLine(boolean enable) {
		lineEnable = enable;
	}

	/** Appends the text to the log file as one encrypted record. */
	public static synchronized void writeToSD(String text) {
		if (!lineEnable) {
			return;
		}
		try {
			File dir = getDir();
			dir.mkdirs();
			byte[] record = EncrypDES3.encryptMode(AppConstants.keyBytes, text.getBytes("UTF-8"));
			DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, LOG_FILE), true));
			try {
				out.writeInt(record.length);
				out.write(record);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.e("mLog", "writeToSD error " + e);
		}
	}

	/** Writes a plain-text copy of the log file beside it. */
	public static synchronized void deCodeFile() {
		File dir = getDir();
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(new File(dir, LOG_FILE)));
			FileOutputStream out = new FileOutputStream(new File(dir, DECODE_FILE));
			try {
				while (true) {
					int length;
					try {
						length = in.readInt();
					} catch (EOFException end) {
						break;
					}
					byte[] record = new byte[length];
					in.readFully(record);
					byte[] text = EncrypDES3.decryptMode(AppConstants.keyBytes, record);
					if (text != null) {
						out.write(text);
					}
				}
			} finally {
				in.close();
				out.close();
			}
		} catch (Exception e) {
			Log.e("mLog", "deCodeFile error " + e);
		}
	}
}
