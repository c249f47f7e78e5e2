/*
 * Welcome screen that starts the app. On creation it writes a start banner with the time, device
 * and version to the log file, sets up crash handling and the Parse SDK, and registers a receiver
 * on the application context. Its next button opens ConnectCables when Wi-Fi is enabled and
 * otherwise broadcasts KEF_WIFI_DISCONNECT; the receiver opens ConnectCables the same way on
 * KEF_ST_WELCOME_TO_CON_CABLE. Each onStart broadcasts KEF_MAIN_ACTIVITY_START and starts
 * MainService. Back shows an exit dialog, and onDestroy unregisters the receiver, calls MyAppList
 * exit and ends the process.
 */
package com.dravovex.mobile_setup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dravovex.mobile_setup.crashreport.CrashHandler;
import com.dravovex.mobile_setup.system.MyAppList;
import com.dravovex.mobile_setup.system.AppConstants;
import com.dravovex.mobile_setup.system.mLog;
import com.dravovex.mobile_setup.ui.ConnectCables;
import com.dravovex.mobile_setup.ui.ExitDialog;
import com.parse.Parse;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * First page to show 
 * 
 * 
 */
public class MainActivity extends Activity {
	private final String TAG = MainActivity.class.getSimpleName();
	private Context myCon;
	private TextView welcome_test;
	private ExitDialog exitDialog;
	private Button next_neutral;
	private Button decodeBtn;
	private WifiManager wifiManager;
	/**
	 * Static, so banner text from an earlier onCreate in the same process is kept and written
	 * again in front of the new banner.
	 */
	private static String begin ="";
	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PackageInfo pinfo = getPackageInfo(this);
		// When the package lookup fails, getPackageInfo returns an empty PackageInfo, so
		// versionName is null and the toast reads "Version : null".
		Toast.makeText(this, "Version : "+pinfo.versionName, Toast.LENGTH_LONG).show();
	    // The pattern holds Chinese year, month and day markers; the formatted time goes in the
	    // banner line between runs of equals signs.
	    SimpleDateFormat formatter = new SimpleDateFormat ("yyyy年MM月dd日 HH:mm:ss");
	    Date curDate = new Date(System.currentTimeMillis());//获取当前时间
	    String curDateString = formatter.format(curDate);
	    begin =begin+"\n";
	    begin =begin+"\n";
	    begin =begin+"\n";
	    begin =begin+"\n";
	    begin =begin+"\n";
	    begin =begin+"===========================================================\n";
	    begin =begin+"===========================================================\n";
	    begin =begin+"==============="+curDateString+"=====================\n";
	    begin =begin+"===========================================================\n";
	    begin =begin+"===========================================================\n";
	    begin =begin+"Android : "+Build.VERSION.RELEASE+"("+Build.MANUFACTURER+" " +
											Build.MODEL+" "+Build.DISPLAY+")\n";
	    begin =begin+"Version : "+pinfo.versionName+"\n";
	    begin =begin+"\n";
	    begin =begin+"\n";
	    mLog.writeToSD(begin);
		mLog.d(TAG, TAG + " onCreate");
		
		MyAppList.getInstance().addResumeActivity(this);
		CrashHandler.getInstance().init(this);
		myCon = this;
		AppConstants.StartTime = System.currentTimeMillis();
		MyAppList.getInstance().addActivity(this);
		// Must run before setContentView, which initLayout calls next; Android rejects window
		// features requested after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		initLayout();
		startParse(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(AppConstants.KEF_ST_WELCOME_TO_CON_CABLE);
		filter.addAction(AppConstants.KEF_EXIT_APP);
		// Registered on the application context once, and unregistered in onDestroy, so delivery
		// is not tied to this activity's window.
		getApplicationContext().registerReceiver(MainActivityBro, filter);
	}

	private void initLayout() {
		setContentView(R.layout.welcome_page);
		welcome_test=findViewById(R.id.welcome_test);
		next_neutral=findViewById(R.id.next_neutral);
		decodeBtn=findViewById(R.id.decodeBtn);
		initBtn();
		// initLayout also runs on configuration changes: a dialog that is showing is dismissed and
		// replaced by a new one built for the current layout, and otherwise a fresh hidden dialog
		// is made.
		if (exitDialog!=null&&exitDialog.isShowing()) {
			exitDialog.dismiss();
			exitDialog=new ExitDialog(MainActivity.this);
			exitDialog.show();
		}else {
			exitDialog=new ExitDialog(MainActivity.this);
		}
	}

	//start the Service , use for the test
	private void startMainService() {
		ServiceConnection serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mLog.wtf(TAG, "start MainService serviceConnection!");

			}
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mLog.wtf(TAG, "start MainService serviceConnection!");
			}
		};
		// BIND_AUTO_CREATE creates MainService if it is not running; both callbacks only log.
		myCon.bindService(new Intent(myCon, MainService.class), serviceConnection, BIND_AUTO_CREATE);

	}

	//starting the Parse database service
	private void startParse(Context con) {
		mLog.i(TAG, "startParse ");
		Parse.initialize(con, "PARSE_APPLICATION_ID_PLACEHOLDER", "PARSE_CLIENT_KEY_PLACEHOLDER");
		mLog.i(TAG, "startParse fin ");
	}

	//get Application's Package Info
	private PackageInfo getPackageInfo(Context context) {
		// This method never returns null, so callers can read versionName without a null check.
		PackageInfo pi = null;
		try {
			PackageManager pm = context.getPackageManager();
			pi = pm.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (pi == null) {
			pi = new PackageInfo();
		}
		return pi;

	}

	private void initBtn() {
		//检查网络状态是否正常
		next_neutral.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkWifi();
			}
		});
		
		//test 
		decodeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mLog.deCodeFile();
				Toast.makeText(myCon, "deCodeFile fin", Toast.LENGTH_LONG).show();
			}
		});
		
	} 
	
	//check network status
	private void checkWifi() {
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Checks only whether Wi-Fi is switched on, not whether it is connected to a network.
		if (wifiManager.isWifiEnabled()) {
			// The Activity_Flag key is also used as its own value; ConnectCables receives it as an
			// extra, and the two animations replace the default transition.
			startActivity(new Intent(getApplication(), ConnectCables.class).putExtra(AppConstants.Activity_Flag, AppConstants.Activity_Flag));
			overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
		}else {
			sendBro(AppConstants.KEF_WIFI_DISCONNECT);
		}
	}

	public void sendBro(String broString) {
		Intent serverStartBro = new Intent();
		serverStartBro.setAction(broString);
		sendBroadcast(serverStartBro);
	}


	@Override
	protected void onStart() {
		super.onStart();
		mLog.d(TAG, TAG + " onStart");
		// Runs on every start, including returns from ConnectCables; startService on a running
		// MainService delivers another start request rather than creating a second instance.
		sendBro(AppConstants.KEF_MAIN_ACTIVITY_START);
		startService(new Intent(this, MainService.class));
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mLog.d(TAG, TAG + " onResume");
		MyAppList.getInstance().resumeActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mLog.d(TAG, TAG + " onDestroy");
		// Must use the application context, because the receiver was registered on it;
		// unregistering a receiver that was not registered there throws IllegalArgumentException.
		getApplicationContext().unregisterReceiver(MainActivityBro);
		MyAppList.getInstance().exit();
		// Ends the app's process right after MyAppList.exit, so nothing after onDestroy runs in
		// it.
		System.exit(0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never finishes this activity; it broadcasts KEF_EXIT_APP and shows the exit dialog.
		// Other keys, such as volume, keep their default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			sendBro(AppConstants.KEF_EXIT_APP);
			exitDialog.show();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	
	private BroadcastReceiver MainActivityBro = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mLog.d(TAG, "BroadcastReceiver " + intent.getAction());
			// getAction is one of the two actions in the filter, so it is non-null here.
			if (intent.getAction().equals(AppConstants.KEF_ST_WELCOME_TO_CON_CABLE)) {
				startActivity(new Intent(getApplication(), ConnectCables.class)
				.putExtra(AppConstants.Activity_Flag, AppConstants.Activity_Flag));
				overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
			} else if (intent.getAction().equals(AppConstants.KEF_EXIT_APP)) {
				
			} 

		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mLog.wtf(TAG, "onConfigurationChanged !!!!!!!!!");
		// Rebuilds the views, click listeners and exit dialog for the new configuration without
		// recreating the activity.
		initLayout();
	}
}
