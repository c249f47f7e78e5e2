/*
 * Wraps a Dialog telling the user that no speaker was found, and turns its controls into
 * broadcasts chosen by the type given at construction. With type 0 (searching), back sends Wi-Fi
 * enable plus the searching-to-cables action, and retry sends a Wi-Fi scan action. With type 1
 * (preparing), back sends the preparing-to-cables action, and retry sends a DLNA reconnect action.
 * SearchingSpeaker and PreparingSpeaker catch the cables actions and open ConnectCables, so this
 * class never starts activities itself. The underlined text sends a web-page action and leaves the
 * dialog open.
 */
package com.dravovex.mobile_setup.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dravovex.mobile_setup.R;
import com.dravovex.mobile_setup.system.AppConstants;
import com.dravovex.mobile_setup.system.mLog;

public class SpeakerNotFoundDialog{

    private final String TAG = SpeakerNotFoundDialog.class.getSimpleName();
    private Dialog speakerNotFoundDialog = null;
    private Button dialog_back_button = null;
    private Button dialog_retry_button = null;
    private TextView speaker_cannot_be_found_text = null;
    private TextView speaker_cannot_be_found_title = null;
    private Context myCon;
    /**
     * With any value other than 0 or 1, back and retry only dismiss the dialog and send nothing.
     */
    private int Type = 0;
    private final int TYPE_SEARCHING_SPEAKER = 0;
    private final int TYPE_PREPARING_SPEAKER = 1;

    public SpeakerNotFoundDialog(Context con,int type) {
        this.myCon = con;
        this.Type = type;
        // The dialog is built at once, so show, isShowing and dismiss work right after
        // construction.
        this.initDialog();
    }

    public void initDialog() {
        this.speakerNotFoundDialog = new Dialog(this.myCon, R.style.dialog_style);
        this.speakerNotFoundDialog.setContentView(R.layout.dialog_speaker_cannot_be_found);
        // Touching outside does not close the dialog, so the user must use back, retry or the Back
        // key.
        this.speakerNotFoundDialog.setCanceledOnTouchOutside(false);
        // Views are looked up on the dialog after setContentView, because they belong to its
        // layout and not the activity's.
        this.dialog_back_button = this.speakerNotFoundDialog.findViewById(R.id.back_neutral);
        this.dialog_back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speakerNotFoundDialog.dismiss();
                mLog.i(TAG, TAG + " dialog_back_button "+Type);
                if(Type ==TYPE_SEARCHING_SPEAKER){
                    sendBro(AppConstants.KEF_WIFI_ENABLE);
                    sendBro(AppConstants.KEF_ST_SEA_SPK_TO_CON_CABLE);
                }else if(Type ==TYPE_PREPARING_SPEAKER){
                    sendBro(AppConstants.KEF_ST_PRE_SPK_TO_CON_CABLE);
                }
            }
        });
        this.dialog_retry_button = this.speakerNotFoundDialog.findViewById(R.id.retry_neutral);
        this.dialog_retry_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speakerNotFoundDialog.dismiss();
                if(Type ==TYPE_SEARCHING_SPEAKER){
                    sendBro(AppConstants.KEF_WIFI_START_SCAN);
                }else if(Type ==TYPE_PREPARING_SPEAKER){
                    sendBro(AppConstants.KEF_RETRY_CONNECT_TO_DLNA);
                }
            }
        });
        this.speaker_cannot_be_found_text = this.speakerNotFoundDialog.findViewById(R.id.speaker_cannot_be_found_text);
        TextPaint tp = this.speaker_cannot_be_found_text.getPaint();
        // Underlines the help text, which on tap sends the web-page action without dismissing the
        // dialog.
        tp.setFlags(Paint.UNDERLINE_TEXT_FLAG);
        this.speaker_cannot_be_found_text.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendBro(AppConstants.KEF_START_WEB_PAGE);
            }
        });
        this.speaker_cannot_be_found_title = this.speakerNotFoundDialog.findViewById(R.id.speaker_cannot_be_found_title);
        this.speakerNotFoundDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back does the same as the back button. Returning true consumes the key, so the
                // dialog's own cancel does not also run; other keys pass through.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    speakerNotFoundDialog.dismiss();
                    if(Type ==TYPE_SEARCHING_SPEAKER){
                        sendBro(AppConstants.KEF_WIFI_ENABLE);
                        sendBro(AppConstants.KEF_ST_SEA_SPK_TO_CON_CABLE);
                    }else if(Type ==TYPE_PREPARING_SPEAKER){
                        sendBro(AppConstants.KEF_ST_PRE_SPK_TO_CON_CABLE);
                    }
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        this.speakerNotFoundDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
            }
        });
    }

    public void show() {
        // Skipping when already showing keeps repeated not-found broadcasts from showing the
        // dialog again.
        if (speakerNotFoundDialog != null && !speakerNotFoundDialog.isShowing()) {
            mLog.i(TAG, TAG + " show");
            speakerNotFoundDialog.show();
        }
    }
    
    public boolean isShowing() {
        // Reports false when there is no dialog instead of failing.
        if (speakerNotFoundDialog != null ) {
           return  speakerNotFoundDialog.isShowing();
        }else{
        return false;
        }
        
    }

    public void dismiss() {
        if (speakerNotFoundDialog != null ) {
            mLog.i(TAG, TAG + " dismiss");
            speakerNotFoundDialog.dismiss();
        }
    }

    /**
     * Sent through the context given at construction. The hosting screens listen on the
     * application context, so they receive it.
     */
    public void sendBro(String broString) {
        Intent serverStartBro = new Intent();
        serverStartBro.setAction(broString);
        this.myCon.sendBroadcast(serverStartBro);
    }
}
