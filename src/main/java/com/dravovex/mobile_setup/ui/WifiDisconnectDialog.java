/*
 * Wraps a dialog built from the dialog_wifi_disconnected layout that a touch outside does not
 * close. Its button dismisses it and broadcasts KEF_WIFI_ENABLE then KEF_ST_WELCOME_TO_CON_CABLE
 * through the context given to the constructor. The dialog is built once, in the constructor, and
 * show does nothing while it is already visible.
 */
package com.dravovex.mobile_setup.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dravovex.mobile_setup.R;
import com.dravovex.mobile_setup.system.AppConstants;
import com.dravovex.mobile_setup.system.mLog;

public class WifiDisconnectDialog {
	private final String TAG = WifiDisconnectDialog.class.getSimpleName();
	private Dialog wifiDisconnectDialog = null;
	private Button dialog_back_button = null;
	private TextView wifi_disconnected_title = null;
	private TextView wifi_disconnected_text = null;
	
	private Context myCon;
	
	public WifiDisconnectDialog(Context con) {
		myCon = con;

		initDialog();
	}
	
	public void initDialog() {
		wifiDisconnectDialog = new Dialog(myCon, R.style.dialog_style);
		wifiDisconnectDialog.setContentView(R.layout.dialog_wifi_disconnected);
		wifiDisconnectDialog.setCanceledOnTouchOutside(false);
		
		// In this layout the button also has the id next_neutral.
		dialog_back_button = wifiDisconnectDialog.findViewById(R.id.next_neutral);
		dialog_back_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wifiDisconnectDialog.dismiss();
				
				sendBro(AppConstants.KEF_WIFI_ENABLE);
				sendBro(AppConstants.KEF_ST_WELCOME_TO_CON_CABLE);
			}
		});
		
		// Back dismisses without sending the broadcasts; returning true for every key consumes all
		// of them, including Back's key-up, so the Dialog's own cancel handling never runs.
		wifiDisconnectDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	        @Override  
	        public boolean onKey(DialogInterface dialog, int keyCode,  
	                KeyEvent event) {  
	            if (keyCode == KeyEvent.KEYCODE_BACK) {    
	                wifiDisconnectDialog.dismiss();
	            }
	            
	            return true;  
	        }
		});
		
		wifi_disconnected_title = wifiDisconnectDialog.findViewById(R.id.wifi_disconnected_title);
		wifi_disconnected_text = wifiDisconnectDialog.findViewById(R.id.wifi_disconnected_text);
		
		wifiDisconnectDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				
			}
		});
	}

	/**
	 * Guards against a second show call while the dialog is on screen.
	 */
	public void show() {
		if(wifiDisconnectDialog != null && !wifiDisconnectDialog.isShowing()) {
			mLog.i(TAG, TAG + " show");
			wifiDisconnectDialog.show();
		}
	}
	
	public boolean isShowing() {
		if(wifiDisconnectDialog != null)
			return wifiDisconnectDialog.isShowing();
		else
			return false;
	}
	
	/**Send Broadcast*/
	public void sendBro(String broString) {
		// Sent through the constructor's context, so it needs no activity reference of its own.
		Intent serverStartBro = new Intent();
		serverStartBro.setAction(broString);
		myCon.sendBroadcast(serverStartBro);
	}
}
