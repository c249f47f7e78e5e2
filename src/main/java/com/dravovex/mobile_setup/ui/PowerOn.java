/*
 * Fourth setup screen. It plays a looping frame animation and broadcasts a power-on-start action
 * each time it becomes visible. Its next button opens SearchingSpeaker; outside test mode, it
 * broadcasts a start-scan action first. Like the other screens, it registers with MyAppList and
 * turns Back into the exit broadcast plus an ExitDialog. initLayout, which also restarts the
 * animation, runs again on configuration changes. Destroying the screen ends the process.
 */
package com.dravovex.mobile_setup.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravovex.mobile_setup.MainActivity;
import com.dravovex.mobile_setup.R;
import com.dravovex.mobile_setup.crashreport.CrashHandler;
import com.dravovex.mobile_setup.system.AppConstants;
import com.dravovex.mobile_setup.system.MyAppList;
import com.dravovex.mobile_setup.system.mLog;

public class PowerOn extends Activity{
	private final String TAG = PowerOn.class.getSimpleName();
	
	private TextView power_on_title;
	private TextView power_on_text;
	private Button next_neutral;
	private ImageView power_on_img;
	
	private ExitDialog exitDialog;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mLog.d(TAG, TAG+" onCreate");
		
		CrashHandler.getInstance().init(this);
		
		MyAppList.getInstance().addActivity(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		initLayout();
	}

	/**
	 * Sends the user to MainActivity and finishes this screen if the Activity_Flag extra is
	 * missing from the launching intent.
	 */
	private void checkActivity() {
		Intent intent = getIntent();
		String flag = intent.getExtras().getString(
				AppConstants.Activity_Flag);
		if (flag == null) {
			startActivity(new Intent(getApplication(), MainActivity.class));
			this.finish();
		}
	}
	
	private void initLayout()
	{
		setContentView(R.layout.power_on_layout);	
		
		power_on_title = findViewById(R.id.power_on_title);
		power_on_text = findViewById(R.id.power_on_text);
		
		next_neutral = findViewById(R.id.next_neutral);
		
		power_on_img = findViewById(R.id.power_on_img);
		// The background resource must be a frame animation, because the cast below fails on any
		// other drawable type.
		power_on_img.setBackgroundResource(R.anim.power_on_img_anim);
		AnimationDrawable anim = (AnimationDrawable) power_on_img
				.getBackground();
		// With oneShot set to false, the frames loop until the view goes away. Since initLayout
		// runs on configuration changes, the animation restarts on the new view.
		anim.setOneShot(false);
		anim.start();
		
		initBtn();
		// An open dialog is recreated for the new content and shown again. Otherwise a hidden one
		// is created.
		if(exitDialog != null && exitDialog.isShowing())
		{
			exitDialog.dismiss();
			exitDialog = new ExitDialog(PowerOn.this);
			exitDialog.show();
		}else
		{
			exitDialog = new ExitDialog(PowerOn.this);
		}
	}
	
	private void initBtn() {
		next_neutral.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// In test mode, no scan broadcast is sent. Both branches then open
				// SearchingSpeaker with the same flag and transition.
				if(AppConstants.TestMode)
				{
					startActivity(new Intent(getApplication(),
							SearchingSpeaker.class).putExtra(AppConstants.Activity_Flag, AppConstants.Activity_Flag));
					overridePendingTransition(R.anim.activity_in,
							R.anim.activity_out);
				}else
				{
					sendBro(AppConstants.KEF_WIFI_START_SCAN);
					startActivity(new Intent(getApplication(),
							SearchingSpeaker.class).putExtra(AppConstants.Activity_Flag, AppConstants.Activity_Flag));
					overridePendingTransition(R.anim.activity_in,
							R.anim.activity_out);
				}
			}
		});
	}
	
	/**
	 * 发送指定 action 的广播
	 */
	public void sendBro(String broString){
		Intent serverStartBro = new Intent();
		serverStartBro.setAction(broString);
		sendBroadcast(serverStartBro);
	}

	protected void onStart() {
		super.onStart();
		// Runs on every start, including a return from a later screen, so the power-on-start
		// action can be broadcast more than once.
		sendBro(AppConstants.KEF_POWER_ON_START);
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
		MyAppList.getInstance().exit();
		// Ends the whole process after clearing the tracked activities, whatever caused the
		// destruction.
		System.exit(0);
	}
	
	/**
	 * Only Back is consumed. It broadcasts the exit action, then only shows the confirm dialog.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			sendBro(AppConstants.KEF_EXIT_APP);
			exitDialog.show();
		}
		// The || skips super for Back, so the default finish is never triggered. Every other key
		// goes to super.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mLog.wtf(TAG, "onConfigurationChanged !!!!!!!!!");
		initLayout();
	}
}
