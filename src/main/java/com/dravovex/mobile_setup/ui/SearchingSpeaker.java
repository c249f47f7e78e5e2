/*
 * Shows a spinning wait screen while a speaker is sought and reacts to three broadcasts: one opens
 * ConnectCables, one opens WiFiNetwork and one shows the not-found dialog. Every onStart
 * broadcasts a searching-start action, so the search is requested again each time the screen
 * becomes visible. A move to WiFiNetwork that arrives while paused is held in needStartNewActivity
 * and replayed by onRestart or onResume. isActivityPause, set in onPause, decides which path the
 * receiver takes. Back broadcasts an exit action and shows the exit dialog instead of closing the
 * screen.
 */
package com.dravovex.mobile_setup.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravovex.mobile_setup.MainActivity;
import com.dravovex.mobile_setup.R;
import com.dravovex.mobile_setup.crashreport.CrashHandler;
import com.dravovex.mobile_setup.system.MyAppList;
import com.dravovex.mobile_setup.system.AppConstants;
import com.dravovex.mobile_setup.system.mLog;

public class SearchingSpeaker extends Activity {

    private final String	TAG							= SearchingSpeaker.class.getSimpleName();

    private TextView		searching_speaker_title;
    private TextView		searching_speaker_text;
    private ImageView		loading_pic;
    private Button			next_neutral;
    private ExitDialog		exitDialog;
    private SpeakerNotFoundDialog	speakerNotFoundDialogSEA;
    /**
     * Passed as 0 to SpeakerNotFoundDialog, so its buttons send the searching-screen actions:
     * Wi-Fi enable, cables and Wi-Fi scan.
     */
    private int				TYPE_SEARCHING_SPEAKER		= 0;
    private int				TYPE_PREPARING_SPEAKER		= 1;
    /**
     * Holds a move to WiFiNetwork that arrived while paused; onRestart or onResume performs it.
     */
    private boolean		    needStartNewActivity		= false;
    /**
     * True from onPause until onStart, onRestart or onResume clears it.
     */
    private boolean         isActivityPause             = false;

    /**
     * Registered on the application context in onCreate and unregistered in onDestroy; routes
     * three actions to ConnectCables, WiFiNetwork or the not-found dialog.
     */
    private BroadcastReceiver	SearchingSpeakerBro	= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mLog.d(TAG, "BroadcastReceiver " + intent.getAction());
            // The not-found dialog in searching mode sends this action from its back button or the
            // Back key.
            if (intent.getAction().equals(AppConstants.KEF_ST_SEA_SPK_TO_CON_CABLE)) {
                startActivity(new Intent(getApplication(), ConnectCables.class).putExtra(AppConstants.Activity_Flag,
                        AppConstants.Activity_Flag));
                overridePendingTransition(R.anim.activity_in2, R.anim.activity_out2);
            }
            else if (intent.getAction().equals(AppConstants.KEF_ST_SEA_SPK_TO_WIFI_NET)) {
                // Starting an activity while paused is deferred to onRestart or onResume.
                if(isActivityPause){
                    mLog.i(TAG, AppConstants.KEF_ST_SEA_SPK_TO_WIFI_NET +" isActivityPause " +isActivityPause);
                    needStartNewActivity = true;
                }else{
                    mLog.i(TAG, AppConstants.KEF_ST_SEA_SPK_TO_WIFI_NET+" startNewActivity ");
                    startNewActivity();
                }
            }
            else if (intent.getAction().equals(AppConstants.KEF_SPEAKER_NO_FOUND_SEA)) {
                // show ignores repeat calls while the dialog is already up.
                speakerNotFoundDialogSEA.show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLog.d(TAG, TAG + " onCreate");
        // 获取实例并初始化
        CrashHandler.getInstance().init(this);

        // 添加Activity到堆栈
        MyAppList.getInstance().addActivity(this);

        // Must come before setContentView inside initLayout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initLayout();
        IntentFilter filter = new IntentFilter();
        filter.addAction(AppConstants.KEF_ST_SEA_SPK_TO_CON_CABLE);
        filter.addAction(AppConstants.KEF_ST_SEA_SPK_TO_WIFI_NET);
        filter.addAction(AppConstants.KEF_SPEAKER_NO_FOUND_SEA);
        // Registration on the application context keeps the receiver active while another screen
        // covers this one. onDestroy unregisters it from the same context.
        getApplicationContext().registerReceiver(SearchingSpeakerBro, filter);
    }

    /**
     * Opens MainActivity and finishes this screen when the launching intent's Activity_Flag extra
     * is missing.
     */
    private void checkActivity() {
        Intent intent = getIntent();
        if (intent.getExtras().getString(AppConstants.Activity_Flag) == null) {
            startActivity(new Intent(getApplication(), MainActivity.class));
            finish();
        }
    }

    private void initLayout() {
        setContentView(R.layout.searching_speaker);
        this.searching_speaker_title = this.findViewById(R.id.searching_speaker_title);
        this.searching_speaker_text = this.findViewById(R.id.searching_speaker_text);
        this.loading_pic = this.findViewById(R.id.loading_pic);
        this.next_neutral = this.findViewById(R.id.next_neutral);
        // 请求动画的Animation对象
        Animation am = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        am.setDuration(1200);
        am.setRepeatCount(Animation.INFINITE);
        this.loading_pic.setAnimation(am);
        // 线性速率指示器，均匀速度
        am.setInterpolator(new LinearInterpolator());
        am.start();

        // On a configuration change, a dialog that was showing is replaced by a new one that is
        // shown at once. A hidden dialog is only recreated.
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
            exitDialog = new ExitDialog(this);
            exitDialog.show();
        }
        else {
            exitDialog = new ExitDialog(this);
        }

        if (speakerNotFoundDialogSEA != null && speakerNotFoundDialogSEA.isShowing()) {
            speakerNotFoundDialogSEA.dismiss();
            speakerNotFoundDialogSEA = new SpeakerNotFoundDialog(this, TYPE_SEARCHING_SPEAKER);
            speakerNotFoundDialogSEA.show();
        }
        else {
            speakerNotFoundDialogSEA = new SpeakerNotFoundDialog(this, TYPE_SEARCHING_SPEAKER);
        }
        
        initBtn();
    }

    private void initBtn() {
        // The next button is visible and acts only in test mode, skipping ahead to WiFiNetwork.
        if (AppConstants.TestMode) {
            this.next_neutral.setVisibility(View.VISIBLE);
        }
        this.next_neutral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppConstants.TestMode) {
                    startNewActivity();
                }
            }
        });
    }

    /**
     * Sends an implicit broadcast that carries only the action, with no extras.
     */
    public void sendBro(String broString) {
        Intent serverStartBro = new Intent();
        serverStartBro.setAction(broString);
        sendBroadcast(serverStartBro);
    }

    /**
     * Opens WiFiNetwork with Activity_Flag set to its own name and the forward transition.
     */
    private void startNewActivity() {
        startActivity(new Intent(getApplication(), WiFiNetwork.class).putExtra(AppConstants.Activity_Flag,
                AppConstants.Activity_Flag));
        overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
        // Cleared so onRestart and onResume do not start WiFiNetwork twice.
        needStartNewActivity = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mLog.d(TAG, TAG + " onStart");
        // Sent on every start, including returns from other screens, so each time the screen is
        // shown the search is asked to begin again.
        sendBro(AppConstants.KEF_SEARCHING_SPEAKER_START);
        isActivityPause = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mLog.d(TAG, TAG + " onRestart");
        isActivityPause = false;
        // onRestart runs before onStart and onResume, so a deferred move happens here when
        // returning from stopped. startNewActivity clears the flag, so onResume skips it.
        if(needStartNewActivity){
            startNewActivity();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityPause = false;
        mLog.d(TAG, TAG + " onResume");
        // Replays a move to WiFiNetwork that arrived while paused but not stopped.
        if(needStartNewActivity){
            startNewActivity();
        }
        MyAppList.getInstance().addResumeActivity(this);
    }

    @Override
    protected void onPause() {
        mLog.d(TAG, TAG + " onPause");
        super.onPause();
        isActivityPause = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mLog.d(TAG, TAG + " onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLog.d(TAG, TAG + " onDestroy");
        getApplicationContext().unregisterReceiver(SearchingSpeakerBro);
        MyAppList.getInstance().exit();
        // Ends the whole process after MyAppList.exit, so destroying this screen ends the app.
        System.exit(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back broadcasts the exit action and shows the exit dialog; other keys, such as volume,
        // keep their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            sendBro(AppConstants.KEF_EXIT_APP);
            exitDialog.show();
        }
        // Returning true for Back consumes the key, so the activity is not finished by the default
        // handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mLog.wtf(TAG, "onConfigurationChanged !!!!!!!!!");
        // Rebuilds all views, which restarts the spinner and recreates both dialogs, keeping any
        // dialog that was showing on screen.
        initLayout();
    }

}
