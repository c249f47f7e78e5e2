/*
 * Shows a setup screen where the user names a speaker, picks a Wi-Fi entry from the list
 * MainService holds, and types a password, then passes the choice on through action-only
 * broadcasts. initLayout builds the views and spinner from MainService.readedSpeakerName and
 * readedWifiNetwork. A Refresh press broadcasts a request, and the receiver registered in onCreate
 * redraws the list through refleshNetWorkDisplay when the FIN action arrives. Next stores the
 * name, entry and password in the public static cur fields, broadcasts KEF_SEND_SSID_AND_PASSWORD
 * and opens PreparingSpeaker.
 */
package com.dravovex.mobile_setup.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravovex.mobile_setup.MainActivity;
import com.dravovex.mobile_setup.MainService;
import com.dravovex.mobile_setup.R;
import com.dravovex.mobile_setup.crashreport.CrashHandler;
import com.dravovex.mobile_setup.system.MyAppList;
import com.dravovex.mobile_setup.system.AppConstants;
import com.dravovex.mobile_setup.system.mLog;

import java.util.ArrayList;
import java.util.List;

public class WiFiNetwork extends Activity {
	private final String TAG = WiFiNetwork.class.getSimpleName();
	
	//UI
	private TextView wifi_network_title;
	private TextView speaker_name;
	private EditText edit_speaker_name;
	private TextView choose_wireless_network;
	private Spinner choose_network_spinner;
	private MyListAdapter spinnerAdapter;
	private TextView input_network_password;
	private EditText edit_input_network_password;
	private Button next_neutral;
	private Button reflesh_neutral;
	
	private Context myCon;
	private ExitDialog exitDialog;
	
	/**
	 * Public and static, so they outlive this activity instance and can be read by name elsewhere;
	 * curNetwork holds the full readedWifiNetwork entry, suffix included, not the trimmed spinner
	 * label.
	 */
	public static String curSpeakerName = "";
	public static String curNetwork = "";
	public static String curPassword = "";
	/**
	 * Set false when a refresh request goes out and back to true on FIN or FAIL, so repeated taps
	 * send one request while one is pending; if neither broadcast arrives, Refresh stays inert for
	 * this instance.
	 */
	private boolean refleshEnable = true; 
	
	/**
	 * Index i here matches index i of MainService.readedWifiNetwork, which the spinner listener
	 * relies on when it looks up the full entry by position.
	 */
	private ArrayList<String> displayWifiNetwork = new ArrayList<String>(); 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLog.d(TAG, TAG + " onCreate");
		
		CrashHandler.getInstance().init(this);
		MyAppList.getInstance().addActivity(this);

		// Must run before setContentView in initLayout; Android rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		myCon = this;
		
		initLayout();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(AppConstants.KEF_REFLESH_SPEAKER_NETWORK_FIN);
		filter.addAction(AppConstants.KEF_REFLESH_SPEAKER_NETWORK_FAIL);
		// Registered on the application context once, and unregistered in onDestroy.
		getApplicationContext().registerReceiver(WiFiNetworkBro, filter);
	}
	
	private void checkActivity() {
		Intent intent = getIntent();
		String setFlag = intent.getExtras().getString(AppConstants.Activity_Flag);
		if(setFlag == null) {
			startActivity(new Intent(this.getApplication(), MainActivity.class));
			
			finish();
		}
	}
	
	/**
	 * Also runs from onConfigurationChanged, so it rebinds every view, listener and adapter to the
	 * new layout, and the name field is reset to MainService.readedSpeakerName, dropping anything
	 * typed.
	 */
	private void initLayout() {
		setContentView(R.layout.wifi_network_layout);
		
		wifi_network_title = findViewById(R.id.wifi_network_title);
		speaker_name = findViewById(R.id.speaker_name);
		edit_speaker_name = findViewById(R.id.edit_speaker_name);
		choose_wireless_network = findViewById(R.id.choose_wireless_network);
		choose_network_spinner = findViewById(R.id.choose_network_spinner);
		input_network_password = findViewById(R.id.input_network_password);
		edit_input_network_password = findViewById(R.id.edit_input_network_password);
		next_neutral = findViewById(R.id.next_neutral);
		reflesh_neutral = findViewById(R.id.reflesh_neutral);
		
		edit_speaker_name.setText(MainService.readedSpeakerName);
		// With an empty list, displayWifiNetwork and curNetwork keep their earlier contents.
		if(!MainService.readedWifiNetwork.isEmpty()) {
			displayWifiNetwork.clear();
			
			for(String network : MainService.readedWifiNetwork) {
				// "(" is a regex metacharacter, so it is escaped. "Home(WPA2)" shows as "Home". An
				// entry that starts with "(" gives an empty first part and is shown whole, so the
				// positions still match readedWifiNetwork.
				String[] splitResult = network.split("\\(");
				String netStr = splitResult[0];
				if(netStr != null && !netStr.isEmpty()) {
					displayWifiNetwork.add(netStr);
				} else {
					displayWifiNetwork.add(network);
				}
			}
			
			// Entry 0 matches the spinner's starting position; if it contains "(NONE)" the
			// password label and field are hidden, otherwise their visibility is left as it is.
			String networkEntry = MainService.readedWifiNetwork.get(0);
			if(networkEntry != null && !networkEntry.isEmpty()) {
				if(networkEntry.contains("(NONE)")) {
					input_network_password.setVisibility(View.INVISIBLE);
					edit_input_network_password.setVisibility(View.INVISIBLE);
				}
			}
			
			curNetwork = MainService.readedWifiNetwork.get(0);
		}
		
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			spinnerAdapter = new MyListAdapter(WiFiNetwork.this, displayWifiNetwork);
		}
		else {
			spinnerAdapter = new MyListAdapter(WiFiNetwork.this, displayWifiNetwork);
		}
		choose_network_spinner.setAdapter(spinnerAdapter);
		choose_network_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes readedWifiNetwork directly, so this holds only while
				// displayWifiNetwork was built from that same list, one label per entry.
				String networkEntry = MainService.readedWifiNetwork.get(position);
				if(networkEntry != null && !networkEntry.isEmpty()) {
					if(networkEntry.contains("(NONE)")) {
						input_network_password.setVisibility(View.INVISIBLE);
						edit_input_network_password.setVisibility(View.INVISIBLE);
					}
					else {
						input_network_password.setVisibility(View.VISIBLE);
						edit_input_network_password.setVisibility(View.VISIBLE);
					}
				}
				
				curNetwork = MainService.readedWifiNetwork.get(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		initBtn();
		
		// On a rebuild while the exit dialog is open, it is dismissed and a new one is shown in
		// its place; otherwise a new hidden one is made.
		if(exitDialog != null && exitDialog.isShowing()) {
			exitDialog.dismiss();
			exitDialog = new ExitDialog(this);
			exitDialog.show();
		}
		else
			exitDialog = new ExitDialog(this);
	}
	
	/**
	 * Repeats the list part of initLayout after a FIN broadcast; the new adapter puts the
	 * selection back at entry 0, while the listener set in initLayout stays on the spinner.
	 */
	private void refleshNetWorkDisplay() {
		edit_speaker_name.setText(MainService.readedSpeakerName);
		if(!MainService.readedWifiNetwork.isEmpty()) {
			displayWifiNetwork.clear();
			for(String network : MainService.readedWifiNetwork) {
				String[] splitResult = network.split("\\(");
				String netStr = splitResult[0];
				if(netStr != null && !netStr.isEmpty()) {
					displayWifiNetwork.add(netStr);
				} else {
					displayWifiNetwork.add(network);
				}
			}
			
			String networkEntry = MainService.readedWifiNetwork.get(0);
			if(networkEntry != null && !networkEntry.isEmpty()) {
				if(networkEntry.contains("(NONE)")) {
					input_network_password.setVisibility(View.INVISIBLE);
					edit_input_network_password.setVisibility(View.INVISIBLE);
				}
			}
			
			curNetwork = MainService.readedWifiNetwork.get(0);
		}
		
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			spinnerAdapter = new MyListAdapter(WiFiNetwork.this, displayWifiNetwork);
		}
		else {
			spinnerAdapter = new MyListAdapter(WiFiNetwork.this, displayWifiNetwork);
		}
		choose_network_spinner.setAdapter(spinnerAdapter);
	}
	
	private void initBtn() {
		next_neutral.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// TestMode skips validation and sends no broadcast, going straight to
				// PreparingSpeaker.
				if(AppConstants.TestMode) {
					startActivity(new Intent(WiFiNetwork.this.getApplication(), PreparingSpeaker.class).putExtra(AppConstants.Activity_Flag, AppConstants.Activity_Flag));
					overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
					return;
				}
				
				Editable speakerName = edit_speaker_name.getText();
				Editable network_password = edit_input_network_password.getText();
				
				// With an empty name nothing happens and no message is shown.
				if(speakerName != null && speakerName.length() > 0 && !speakerName.toString().isEmpty()) {
					// isShown is true only when the field and its ancestors are visible, so it
					// follows the "(NONE)" hiding: a visible field needs a non-empty password, a
					// hidden one sends "".
					if(edit_input_network_password.isShown()) {
						if(network_password != null && network_password.length() > 0 && !network_password.toString().isEmpty()) {
							// The static fields are set before the broadcast, so they already hold
							// the new values when it is sent.
							curSpeakerName = speakerName.toString();
							curPassword = network_password.toString();
							
							sendBro(AppConstants.KEF_SEND_SSID_AND_PASSWORD);
							startActivity(new Intent(WiFiNetwork.this.getApplication(), PreparingSpeaker.class).putExtra(AppConstants.Activity_Flag, AppConstants.Activity_Flag));
							overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
						}
					} else {
						curSpeakerName = speakerName.toString();
						curPassword = "";
						
						sendBro(AppConstants.KEF_SEND_SSID_AND_PASSWORD);
						startActivity(new Intent(WiFiNetwork.this.getApplication(), PreparingSpeaker.class).putExtra(AppConstants.Activity_Flag, AppConstants.Activity_Flag));
						overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
					}
				}
			}
		});
		
		reflesh_neutral.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(refleshEnable) {
					sendBro(AppConstants.KEF_REFLESH_SPEAKER_NETWORK);
					refleshEnable = false;
				}
			}
		});
	}
	
	/**Send Broadcast*/
	public void sendBro(String broString) {
		// Carries only the action, with no extras; the data it refers to travels through the
		// static fields instead.
		Intent serverStartBro = new Intent();
		serverStartBro.setAction(broString);
		sendBroadcast(serverStartBro);
	}
    
	/**Receive Broadcast*/
	private BroadcastReceiver WiFiNetworkBro = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// FIN redraws the list and re-enables Refresh; FAIL only re-enables it and keeps the
			// old list.
			if(intent.getAction().equals(AppConstants.KEF_REFLESH_SPEAKER_NETWORK_FIN)) {
				refleshNetWorkDisplay();
				refleshEnable = true;
			}
			else if(intent.getAction().equals(AppConstants.KEF_REFLESH_SPEAKER_NETWORK_FAIL)) {
				refleshEnable = true;
			}
		}
	};
	
	
	@Override
	protected void onStart() {
		super.onStart();
		mLog.d(TAG, TAG + " onStart");
		
		// Sent on every onStart, including each return to this screen.
		sendBro(AppConstants.KEF_MAIN_ACTIVITY_START);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		MyAppList.getInstance().addResumeActivity(this);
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
		// Unregistered from the application context it was registered on; then MyAppList.exit and
		// System.exit(0) end the whole process, not only this screen.
		getApplicationContext().unregisterReceiver(WiFiNetworkBro);
		MyAppList.getInstance().exit();
		System.exit(0);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back broadcasts KEF_EXIT_APP and shows the exit dialog instead of finishing the
		// activity.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			sendBro(AppConstants.KEF_EXIT_APP);
			exitDialog.show();
		}
		
		// Only Back is consumed; other keys, such as volume, keep their default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		mLog.wtf(TAG, "onConfigurationChanged !!!!!!!!!");
		// Called only for changes this activity handles itself, so the activity is not recreated;
		// initLayout reinflates the layout for the new configuration.
		initLayout();
	}
	
	class mArrayAdapter extends ArrayAdapter{
		public mArrayAdapter(Context context, int textViewResourceId, List objects) {
			super(context, textViewResourceId, objects);
		}
	}
}
