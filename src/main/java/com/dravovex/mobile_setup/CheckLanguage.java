/*
 * Loads a Typeface from the app's assets, using the asset path stored in the R.string.typeface
 * resource, so locale-specific resource values can select a different font file. getTF reads the
 * resource and loads the font again on every call instead of returning the instance built in the
 * constructor.
 */
package com.dravovex.mobile_setup;

import android.content.Context;
import android.graphics.Typeface;

import com.dravovex.mobile_setup.system.mLog;

/**
 * check Android's language now and return Typeface class
 * @see {@link Typeface}
 */
public class CheckLanguage {
	private final String TAG = CheckLanguage.class.getSimpleName();
	private Typeface tf;
	private Context myCon;
	public CheckLanguage(Context con) {
		myCon = con;
		tf=getTypeface();
	}
	private Typeface getTypeface() {
		String typefaceString = myCon.getResources().getString(R.string.typeface);
		mLog.wtf(TAG, "typefaceString "+typefaceString);
		return Typeface.createFromAsset(myCon.getAssets(),typefaceString);
	}
	public Typeface getTF() {
		return getTypeface();
	}

}
