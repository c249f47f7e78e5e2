/*
 * Shows a spinning wait screen while the UPnP media service is bound and a speaker is sought, then
 * moves on to Done, ConnectCables or a not-found dialog depending on which broadcast arrives. The
 * broadcast receiver drives the flow: a start-service action binds CreatMediaServer, and the
 * connection callback feeds known devices to a BrowseRegistryListener, sends a search and
 * schedules a repeat search every three seconds. A found-speaker action stops that timer, hides
 * the dialog and opens Done. If the screen is paused, the receiver only sets needStartNewActivity,
 * and onRestart or onResume later act on it. The receiver and those lifecycle callbacks share the
 * isActivityPause and needStartNewActivity flags.
 */
package com.dravovex.mobile_setup.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravovex.mobile_setup.BrowseRegistryListener;
import com.dravovex.mobile_setup.CreatMediaServer;
import com.dravovex.mobile_setup.MainActivity;
import com.dravovex.mobile_setup.R;
import com.dravovex.mobile_setup.crashreport.CrashHandler;
import com.dravovex.mobile_setup.system.MyAppList;
import com.dravovex.mobile_setup.system.AppConstants;
import com.dravovex.mobile_setup.system.mLog;

import java.util.Timer;
import java.util.TimerTask;

import org.teleal.cling.model.meta.Device;

public class PreparingSpeaker extends Activity {

    private final String TAG = PreparingSpeaker.class.getSimpleName();

    private ExitDialog				exitDialog;
    private SpeakerNotFoundDialog	speakerNotFoundDialogPRE;
    private TextView				preparing_speaker_title;
    private TextView				preparing_speaker_text;
    private ImageView				loading_pic;
    private Button					next_neutral;
    private Context					myCon;
    /**
     * Timer(true) runs on a daemon thread, so it does not keep the process alive.
     * startDlnaSearchTimer replaces this timer, and closeDlnaSearchTimer cancels it and sets it to
     * null.
     */
    private Timer					dlnaSearchTimer				= new Timer(true);
    private TimerTask				dlnaSearch;
    private int						TYPE_SEARCHING_SPEAKER		= 0;
    /**
     * Passed as 1 to SpeakerNotFoundDialog, so that dialog's back and retry buttons send the
     * preparing-screen actions rather than the searching ones.
     */
    private int						TYPE_PREPARING_SPEAKER		= 1;
    private BrowseRegistryListener	registryListener;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. The timer task checks it for
     * null before each search.
     */
    private CreatMediaServer.MediaServerBinder	upnpService;
    /**
     * Holds a move to Done that arrived while the screen was paused; onRestart or onResume
     * performs it.
     */
    private boolean					needStartNewActivity		= false;
    /**
     * True from onPause until onStart, onRestart or onResume clears it. The receiver reads it to
     * choose between opening Done now and deferring the move.
     */
    private boolean					isActivityPause             = false;

    /**
     * Registered on the application context in onCreate and unregistered in onDestroy; each of the
     * four actions leads to a screen change, a dialog or the service binding.
     */
    private BroadcastReceiver		PreparingSpeakerBro			= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mLog.d(TAG, "BroadcastReceiver " + intent.getAction());
            if (intent.getAction().equals(AppConstants.KEF_START_UPNP_SERVICE)) {
                mLog.wtf(TAG, "start upnp!");
                // BIND_AUTO_CREATE creates the service if it is not running. The result only says
                // whether binding began; the real setup waits for onServiceConnected.
                boolean result = myCon.bindService(new Intent(myCon, CreatMediaServer.class), serviceConnection,
                        Context.BIND_AUTO_CREATE);
                mLog.wtf(TAG, "start upnp result is success " + result);
            }
            else if (intent.getAction().equals(AppConstants.KEF_DLNA_FOUND_SPEAKER)) {
                // Cancelling the timer first ends the periodic searches once a speaker has been
                // found.
                closeDlnaSearchTimer();
                speakerNotFoundDialogPRE.dismiss();
                // Starting an activity while paused is deferred; onRestart or onResume replays it.
                if (isActivityPause) {
                    needStartNewActivity = true;
                }
                else {
                    startNewActivity();
                }
            }
            else if (intent.getAction().equals(AppConstants.KEF_ST_PRE_SPK_TO_CON_CABLE)) {
                // Activity_Flag is set to its own name, so the extra is non-null in the started
                // screen. The in2/out2 transition differs from the forward one used for Done.
                startActivity(new Intent(getApplication(), ConnectCables.class).putExtra(AppConstants.Activity_Flag,
                        AppConstants.Activity_Flag));
                overridePendingTransition(R.anim.activity_in2, R.anim.activity_out2);
            }
            else if (intent.getAction().equals(AppConstants.KEF_SPEAKER_NO_FOUND_PRE)) {
                // SpeakerNotFoundDialog.show does nothing while the dialog is already up, so
                // repeated broadcasts do not stack dialogs.
                speakerNotFoundDialogPRE.show();
            }
        }
    };

    private ServiceConnection		serviceConnection			= new ServiceConnection() {

																	// Known devices are handed to the listener before it
																	// is registered, so devices found before binding are
																	// not missed. After that a search is sent and the
																	// three-second repeat timer starts.
																	public void onServiceConnected(ComponentName className, IBinder service) {
																		upnpService = (CreatMediaServer.MediaServerBinder) service;
																		mLog.wtf(TAG, "start upnp serviceConnection!");
																		// Refresh the list with all known devices
																		for (Device device : upnpService.getRegistry().getDevices()) {
																			registryListener.deviceAdded(device);
																		}
																		upnpService.getRegistry().addListener(registryListener);
																		upnpService.setProcessor(registryListener);
																		// Getting ready for future device
																		// advertisements
																		upnpService.getControlPoint().search();
																		startDlnaSearchTimer();
																	}

																	public void onServiceDisconnected(ComponentName className) {
																		// With the binder set to null, later timer ticks
																		// skip their search until the service connects
																		// again.
																		upnpService = null;
																	}
																};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLog.d(TAG, TAG + " onCreate");
        myCon = this;
        // 获取实例并初始化
        CrashHandler.getInstance().init(this);

        // 添加Activity到堆栈
        MyAppList.getInstance().addActivity(this);
        // Must run before setContentView, which initLayout calls next.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Created before any binding, so onServiceConnected can pass devices into it.
        registryListener = new BrowseRegistryListener(PreparingSpeaker.this);

        initLayout();
        IntentFilter filter = new IntentFilter();
        filter.addAction(AppConstants.KEF_START_UPNP_SERVICE);
        filter.addAction(AppConstants.KEF_DLNA_FOUND_SPEAKER);
        filter.addAction(AppConstants.KEF_ST_PRE_SPK_TO_CON_CABLE);
        filter.addAction(AppConstants.KEF_SPEAKER_NO_FOUND_PRE);
        // Registered on the application context, so it keeps receiving while this screen is paused
        // or covered. It must be unregistered from the same context in onDestroy.
        getApplicationContext().registerReceiver(PreparingSpeakerBro, filter);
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
        setContentView(R.layout.preparing_speaker);
        this.preparing_speaker_title = this.findViewById(R.id.preparing_speaker_title);
        this.preparing_speaker_text = this.findViewById(R.id.preparing_speaker_text);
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

        // initLayout also runs on configuration change. A dialog that was showing is dismissed and
        // a new one is shown in its place, so it stays visible. Otherwise a hidden one is simply
        // created.
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
            exitDialog = new ExitDialog(this);
            exitDialog.show();
        }
        else {
            exitDialog = new ExitDialog(this);
        }

        if (speakerNotFoundDialogPRE != null && speakerNotFoundDialogPRE.isShowing()) {
            speakerNotFoundDialogPRE.dismiss();
            speakerNotFoundDialogPRE = new SpeakerNotFoundDialog(this, TYPE_PREPARING_SPEAKER);
            speakerNotFoundDialogPRE.show();
        }
        else {
            speakerNotFoundDialogPRE = new SpeakerNotFoundDialog(this, TYPE_PREPARING_SPEAKER);
        }

        initBtn();
    }

    private void initBtn() {
        // The next button is visible and acts only in test mode, where it jumps straight to Done
        // without a speaker.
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

    private void startNewActivity() {
        startActivity(new Intent(getApplication(), Done.class).putExtra(AppConstants.Activity_Flag,
                AppConstants.Activity_Flag));
        overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
        // Cleared so onRestart and onResume do not start Done a second time.
        needStartNewActivity = false;
    }

    /**
     * The null check lets this run repeatedly without error. A cancelled Timer cannot be scheduled
     * again, which is why startDlnaSearchTimer builds a new one.
     */
    private void closeDlnaSearchTimer() {
        if (dlnaSearchTimer != null) {
            dlnaSearchTimer.cancel();
            dlnaSearchTimer = null;
        }
    }

    private void startDlnaSearchTimer() {
        closeDlnaSearchTimer();
        dlnaSearch = new TimerTask() {
            @Override
            public void run() {
                if (upnpService != null) {
                    upnpService.getControlPoint().search();
                    mLog.wtf(TAG, "start upnp search!");
                }
            }
        };
        dlnaSearchTimer = new Timer(true);
        // The first search runs after 3000 ms and then every 3000 ms on the timer thread, until
        // closeDlnaSearchTimer cancels it.
        dlnaSearchTimer.schedule(dlnaSearch, 3000, 3000);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mLog.d(TAG, TAG + " onStart");
        isActivityPause = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        isActivityPause = false;
        // onRestart runs before onStart and onResume, so a deferred move happens here when
        // returning from stopped. startNewActivity clears the flag, so onResume does not repeat
        // the move.
        if (needStartNewActivity) {
            startNewActivity();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityPause = false;
        // Replays a move to Done that arrived while paused but not stopped.
        if (needStartNewActivity) {
            startNewActivity();
        }
        MyAppList.getInstance().addResumeActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityPause = true;
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getApplicationContext().unregisterReceiver(PreparingSpeakerBro);
        MyAppList.getInstance().exit();
        // Ends the whole process after MyAppList.exit, so destroying this screen ends the app.
        System.exit(0);
    }

    /**
     * Sends an implicit broadcast that carries only the action, with no extras.
     */
    public void sendBro(String broString) {
        Intent serverStartBro = new Intent();
        serverStartBro.setAction(broString);
        sendBroadcast(serverStartBro);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back broadcasts the exit action and shows the exit dialog instead of finishing; other
        // keys, such as volume, keep their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            sendBro(AppConstants.KEF_EXIT_APP);
            exitDialog.show();
        }
        // Returning true for Back consumes the key, so the default finish never runs.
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
