/*
 * Final screen of the setup flow. It turns off MainService.enableAutoOpenWifi and offers an image
 * and a download button, both of which open a fixed store address, plus an exit button. The exit
 * button, the download button, the ExitDialog's OK button and onDestroy all end the process
 * through MyAppList.exit and System.exit(0). Back broadcasts the exit action and shows the dialog.
 * initLayout rebuilds the views and the dialog on every configuration change.
 */
package com.dravovex.mobile_setup.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravovex.mobile_setup.MainActivity;
import com.dravovex.mobile_setup.MainService;
import com.dravovex.mobile_setup.R;
import com.dravovex.mobile_setup.crashreport.CrashHandler;
import com.dravovex.mobile_setup.system.AppConstants;
import com.dravovex.mobile_setup.system.MyAppList;
import com.dravovex.mobile_setup.system.mLog;

public class Done extends Activity{
	private final String TAG = Done.class.getSimpleName();
	
	private TextView done_title;
	private TextView done_text;
	
	private ImageView androidapp_link;
	private Button exitBtn;
	private Button downloadBtn;
	
	private ExitDialog exitDialog;

	/**
	 * Holds this activity so the anonymous click listeners can start activities through it.
	 */
	private Context myCon;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mLog.d(TAG, TAG+" onCreate");
		
		CrashHandler.getInstance().init(this);
		
		myCon = this;
		
		MyAppList.getInstance().addActivity(this);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		initLayout();
		// Runs after the layout is built. Because this is a static field, the false value stays in
		// place for the rest of the process.
		MainService.enableAutoOpenWifi = false;
	}

	/**
	 * Opens MainActivity and finishes this screen when the launching intent carries no
	 * Activity_Flag extra.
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
		setContentView(R.layout.done_layout);	
		
		done_title = findViewById(R.id.done_title);
		done_text = findViewById(R.id.done_text);
		
		androidapp_link = findViewById(R.id.androidapp_link);
		exitBtn = findViewById(R.id.exit_neutral);
		downloadBtn = findViewById(R.id.download_neutral);
		
		initBtn();
		// If the dialog was open during a rebuild, it is replaced by one for the new content and
		// shown again. Otherwise a new hidden dialog is created.
		if(exitDialog != null && exitDialog.isShowing())
		{
			exitDialog.dismiss();
			exitDialog = new ExitDialog(Done.this);
			exitDialog.show();
		}else
		{
			exitDialog = new ExitDialog(Done.this);
		}
	}
	
	private void initBtn() {
		androidapp_link.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent(Intent.ACTION_VIEW);    
				// ACTION_VIEW with NEW_TASK hands the address to whichever app handles it, in a
				// separate task.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.dravovex.KEF_Remote.GUI"));
				myCon.startActivity(i);
			}
		});
		exitBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Same order as the dialog's OK path: mLog.checkLine(false) first, then the
				// tracked activities are cleared and the process is killed.
				mLog.checkLine(false);
				MyAppList.getInstance().exit();
				System.exit(0);
			}
		});
		downloadBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent(Intent.ACTION_VIEW);    
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.dravovex.KEF_Remote.GUI"));
				// The view request goes to the system before the process is ended on the next two
				// lines.
				myCon.startActivity(i);
				MyAppList.getInstance().exit();
				System.exit(0);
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
		// Any destruction of this screen, including the system's, ends the whole process.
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
	 * Only Back is consumed. It broadcasts the exit action first, then only shows the confirm
	 * dialog, and never finishes the activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			sendBro(AppConstants.KEF_EXIT_APP);
			exitDialog.show();
		}
		// Back short-circuits the ||, so super never handles it. Other keys fall through to the
		// default.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mLog.wtf(TAG, "onConfigurationChanged !!!!!!!!!");
		initLayout();
	}
}
