/*
 * Second screen of a setup flow. It shows a title, a text and a next button that opens
 * LinkUpSpeaker. The screen registers itself with MyAppList when created and again on each resume.
 * Back broadcasts the exit action and shows an ExitDialog instead of leaving. initLayout builds
 * the views and the dialog, and it runs again on every configuration change. Destroying this
 * screen ends the whole process.
 */
package com.dravovex.mobile_setup.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dravovex.mobile_setup.MainActivity;
import com.dravovex.mobile_setup.R;
import com.dravovex.mobile_setup.crashreport.CrashHandler;
import com.dravovex.mobile_setup.system.AppConstants;
import com.dravovex.mobile_setup.system.MyAppList;
import com.dravovex.mobile_setup.system.mLog;

public class ConnectCables extends Activity{
	private final String TAG = ConnectCables.class.getSimpleName();
	
	private TextView connect_cables_title;
	private TextView connect_cables_text;
	private Button next_neutral;
	
	private ExitDialog exitDialog;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mLog.d(TAG, TAG+" onCreate");
		
		CrashHandler.getInstance().init(this);
		
		MyAppList.getInstance().addActivity(this);
		
		// This must come before setContentView in initLayout, because the platform rejects window
		// features that are requested after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		initLayout();
	}
	
	/**
	 * Opens MainActivity and closes this screen when the launching intent has no Activity_Flag
	 * extra, which the next buttons in this flow always set.
	 */
	private void checkActivity() {
		Intent intent = getIntent();
		String flag = intent.getExtras().getString(
				AppConstants.Activity_Flag);
		if (flag == null) {
			startActivity(new Intent(getApplication(), MainActivity.class));
			mLog.d(TAG, TAG+" finish");
			this.finish();
			mLog.d(TAG, TAG+" finish");
		}
	}
	
	private void initLayout()
	{
		setContentView(R.layout.connect_cables_layout);	
		
		connect_cables_title = findViewById(R.id.connect_cables_title);
		connect_cables_text = findViewById(R.id.connect_cables_text);
		
		next_neutral = findViewById(R.id.next_neutral);
				
		initBtn();
		// On a rebuild, a dialog that was open is dismissed and replaced by one tied to the new
		// content, then shown again so the prompt stays. Otherwise a new hidden dialog is just
		// created.
		if(exitDialog != null && exitDialog.isShowing())
		{
			exitDialog.dismiss();
			exitDialog = new ExitDialog(ConnectCables.this);
			exitDialog.show();
		}else
		{
			exitDialog = new ExitDialog(ConnectCables.this);
		}
	}
	
	private void initBtn() {
		next_neutral.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The extra's value is simply its own key. Only a non-null value matters to
				// checkActivity. overridePendingTransition runs after startActivity so that the
				// custom animation applies to this switch.
				startActivity(new Intent(getApplication(),
						LinkUpSpeaker.class).putExtra(AppConstants.Activity_Flag, AppConstants.Activity_Flag));
				overridePendingTransition(R.anim.activity_in,
						R.anim.activity_out);
			}
		});
	}
	
	protected void onStart() {
		super.onStart();
	}

	protected void onRestart() {
		super.onRestart();
	}

	protected void onResume() {
		super.onResume();
		MyAppList.getInstance().addResumeActivity(this);
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onStop() {
		super.onStop();
	}

	protected void onDestroy() {
		super.onDestroy();
		mLog.d(TAG, TAG+" onDestroy");
		// Clears the tracked activities, then System.exit(0) kills the process, so destroying this
		// screen closes the app.
		MyAppList.getInstance().exit();
		System.exit(0);
	}
	
	/**
	 * 发送指定 action 的广播
	 */
	public void sendBro(String broString){
		Intent serverStartBro = new Intent();
		serverStartBro.setAction(broString);
		sendBroadcast(serverStartBro);
	}
	
	/**
	 * Only Back is consumed. It never finishes the activity: it broadcasts the exit action, then
	 * only shows the confirm dialog.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			sendBro(AppConstants.KEF_EXIT_APP);
			exitDialog.show();
		}
		// For Back, || returns true before super is called, so the default finish never happens.
		// Other keys get the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mLog.wtf(TAG, "onConfigurationChanged !!!!!!!!!");
		initLayout();
	}
}
