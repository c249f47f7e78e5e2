/*
 * Confirmation dialog for leaving the app. Each setup screen owns one and shows it when Back is
 * pressed. The styled Dialog is built once in the constructor, so show, dismiss and isShowing work
 * right away. OK ends the process and Cancel only hides the dialog.
 */
package com.dravovex.mobile_setup.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dravovex.mobile_setup.R;
import com.dravovex.mobile_setup.system.MyAppList;
import com.dravovex.mobile_setup.system.mLog;

public class ExitDialog {
	private final String TAG = ExitDialog.class.getSimpleName();
	
	private Context myCon;
	private Dialog exitDialog = null;

	private Button exit_ok_button = null;
	private Button exit_cancel_button = null;
	private TextView exit_title = null;
	private TextView exit_text = null;

	public ExitDialog(Context con) {
		myCon = con;
		initDialog();
	}

	public void initDialog() {
		exitDialog = new Dialog(myCon,
				R.style.dialog_style);
		exitDialog.setContentView(R.layout.dialog_exit);
		// Touches outside the dialog leave it open, so the buttons decide the outcome.
		exitDialog.setCanceledOnTouchOutside(false);

		exit_ok_button = exitDialog.findViewById(R.id.exit_ok);
		exit_ok_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Dismisses first, then runs mLog.checkLine(false), clears the tracked activities
				// and kills the process with System.exit(0).
				exitDialog.dismiss();
				mLog.checkLine(false);
				MyAppList.getInstance().exit();
				System.exit(0);

			}
		});

		exit_cancel_button = exitDialog.findViewById(R.id.exit_cancel);
		exit_cancel_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				exitDialog.dismiss();
			}
		});

		exit_title = exitDialog.findViewById(R.id.exit_title);
		exit_text = exitDialog.findViewById(R.id.exit_text);

		exitDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
				mLog.i(TAG, TAG+"OnShowListener show");
			}
		});
	}

	public void show() {
		// Skips the call while the dialog is already visible, so repeated Back presses do not
		// re-show it or log again.
		if (exitDialog != null && !exitDialog.isShowing()) {
			mLog.i(TAG, TAG+" show");
			exitDialog.show();
		}
	}
	
	public void dismiss() {
		if (exitDialog != null)
			exitDialog.dismiss();
	}

	public boolean isShowing() {
		// Returns false when no dialog exists instead of failing.
		return (exitDialog != null) ? exitDialog.isShowing() : false;
	}
	
	/**
	 * 发送指定 action 的广播
	 */
	private void sendBro(String broString){
		Intent serverStartBro = new Intent();
		serverStartBro.setAction(broString);
		myCon.sendBroadcast(serverStartBro);
	}
}
