/*
 * Shows a full-screen call screen that can appear over the lock screen and turn the display on. It
 * first shows connecting text, and after 2.5 seconds shows the answer controls. Each button press
 * is sent as an in-app broadcast, which MainActivity's receiver turns into a reply on the matching
 * Flutter channel. A 24-second timeout ends the call if it is never accepted. An
 * END_CALL_FROM_OTHER broadcast also closes the screen.
 */
package com.company.gstore_app.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.company.gstore_app.R;

import java.util.Timer;
import java.util.TimerTask;

import applog.AppLog;
import callinfo.CallInfo;

public class CallActivity extends AppCompatActivity {
    ImageView volumeImage;
    ImageView voiceImage;
    ImageView avatarView;
    TextView timeView;
    TextView nameView;
    LinearLayout acceptButton;
    LinearLayout notAcceptButton;
    LinearLayout volumeButton;
    LinearLayout voiceButton;
    LinearLayout endCallButton;
    LinearLayout startCallLayout;
    LinearLayout endCallLayout;

    /**
     * Stays null until one second after accept, which is why every cancel first checks it for
     * null.
     */
    CountDownTimer callTimer;
    int elapsedSeconds = 0;
    boolean isSpeakerOn = false;
    /**
     * The first press sends the icon to un_mic and sets this flag to true.
     */
    boolean isMicMuted = false;
    /**
     * Read by the timeout task on the Timer thread. Once it is true, the 24-second timeout no
     * longer ends the call.
     */
    boolean isAccepted = false;
    /** Both are cancelled or unregistered in onDestroy, whichever way the call ends. */
    Timer timeoutTimer;
    EndCallReceiver endCallReceiver;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.d("onMyLogHvH: ", "4");
        // Registered first, so a remote hang-up can close the screen at any point, even before it
        // is accepted.
        registerEndCallReceiver();

        final Window window = this.getWindow();
        setContentView(R.layout.activity_call);

        // Both the activity methods and the window flags are set to put the screen over the
        // keyguard and wake the display.
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        // The 24 seconds count from creation, including the 2.5-second connecting phase.
        startTimeoutTimer();

        nameView = findViewById(R.id.tv_name);
        timeView = findViewById(R.id.tv_count_time);
        avatarView = findViewById(R.id.img_avatar);
        volumeButton = findViewById(R.id.btn_volume);
        endCallButton = findViewById(R.id.btn_end_call);
        voiceButton = findViewById(R.id.btn_voice);
        acceptButton = findViewById(R.id.btn_accept);
        notAcceptButton = findViewById(R.id.btn_not_accept);
        startCallLayout = findViewById(R.id.ln_start_call);
        endCallLayout = findViewById(R.id.layout_end_call);
        voiceImage = findViewById(R.id.img_voice);
        volumeImage = findViewById(R.id.img_volume);

        // Kept hidden until showConnecting's delayed call shows it.
        startCallLayout.setVisibility(View.GONE);

        // accept call
        acceptButton.setOnClickListener(this::onAcceptClicked);

        // not accept
        notAcceptButton.setOnClickListener(this::onNotAcceptClicked);

        // Volume
        volumeButton.setOnClickListener(this::onVolumeClicked);

        // End call
        endCallButton.setOnClickListener(this::onEndCallClicked);

        // Voice
        voiceButton.setOnClickListener(this::onVoiceClicked);

        showConnecting();
        loadCallerInfo();
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void showStartCallLayout() {
        timeView.setText("");
        startCallLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps to the in-call layout and sets isAccepted, which disarms the timeout. It then
     * broadcasts ACTION_BTN_ACCEPT so the parked accept Result in MainActivity completes.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void onAcceptClicked(View view) {
        startCallLayout.setVisibility(View.GONE);
        endCallLayout.setVisibility(View.VISIBLE);
        isAccepted = true;

        AppLog.d("_btnAcceptCallACtivity", "true");

        sendBroadcast(new Intent("ACTION_BTN_ACCEPT").setPackage(getPackageName()));

        // The elapsed-time counter starts one second after accepting.
        new Handler(Looper.getMainLooper()).postDelayed(this::startCallTimer, 1000);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void onNotAcceptClicked(View view) {
        endCall();
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void onVolumeClicked(View view) {
        // The icon is chosen from the state before the flip. If the speaker was on, it shows
        // volume and the flag becomes false.
        if (isSpeakerOn) volumeImage.setImageResource(R.drawable.volume);
        else volumeImage.setImageResource(R.drawable.big_volume);

        isSpeakerOn = !isSpeakerOn;
        sendBroadcast(new Intent("ACTION_BTN_VOLUME").setPackage(getPackageName()));
    }

    private void callSuperOnBackPressed() {
        super.onBackPressed();
    }

    /**
     * Unlike endCall, this shows the ended text and leaves through onBackPressed after two
     * seconds, without the process exit done in finishCall.
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    private void onEndCallClicked(View view) {
        AppLog.d("LogHvh", "_btnEndCall");
        if (callTimer != null) callTimer.cancel();
        timeView.setText("K\u1ebft th\u00fac cu\u1ed9c g\u1ecdi");
        sendBroadcast(new Intent("ACTION_BTN_END_CALL").setPackage(getPackageName()));
        sendBroadcast(new Intent("ACTION_CANCEL_NOTI").setPackage(getPackageName()));
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            this.callSuperOnBackPressed();
        }, 2000);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void onVoiceClicked(View view) {
        if (isMicMuted) voiceImage.setImageResource(R.drawable.mic);
        else voiceImage.setImageResource(R.drawable.un_mic);
        isMicMuted = !isMicMuted;

        sendBroadcast(new Intent("ACTION_BTN_VOICE").setPackage(getPackageName()));
    }

    /**
     * The task runs on a java.util.Timer background thread. endCall only broadcasts from there,
     * and the finish step is posted to the main looper. If the call is not accepted within 24
     * seconds, it is ended.
     */
    void startTimeoutTimer() {
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!isAccepted) endCall();
            }
        }, 24000);
    }

    void loadCallerInfo() {
        String picture = CallInfo.getInstance().urlPicture;
        String name = CallInfo.getInstance().userName;

        // picture must be non-null here. Only values containing "http" are loaded into avatarView;
        // otherwise the layout's own image stays.
        if (picture.contains("http")) {
            Glide.with(this).load(picture).centerCrop().circleCrop()
                    .placeholder(R.drawable.user).dontAnimate().into(avatarView);
        }

        // A missing user name is shown as "User".
        if (name == null) name = "User";
        nameView.setText(name);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    void showConnecting() {
        // The start-call layout appears 2,500 ms later through showStartCallLayout.
        timeView.setText("\u0110ang k\u1ebft n\u1ed1i");
        new Handler(Looper.getMainLooper()).postDelayed(this::showStartCallLayout, 2500);
    }

    /**
     * Tells Flutter the call ended and clears notifications, then finishes one second later on the
     * main thread.
     */
    void endCall() {
        if (callTimer != null) callTimer.cancel();

        sendBroadcast(new Intent("ACTION_BTN_END_CALL").setPackage(getPackageName()));
        sendBroadcast(new Intent("ACTION_CANCEL_NOTI").setPackage(getPackageName()));
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void run() {
                finishCall();
            }
        }, 1000);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void finishCall() {
        finish();
        if (Build.VERSION.SDK_INT < 29) {
            System.exit(0);
        }
    }

    void startCallTimer() {
        // Counts down from one hour in one-second ticks, only to drive an elapsed counter. The
        // first tick shows 0, and the counter then increments, so the tick for second n shows n.
        // After 3,600 ticks the display stops updating, because onFinish does nothing.
        callTimer = new CountDownTimer(60 * 60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                timeView.setText(CallInfo.getInstance().formatDuration(elapsedSeconds));
                elapsedSeconds++;
            }

            @Override
            public void onFinish() {
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        timeoutTimer.cancel();
        unregisterReceiver(endCallReceiver);
        super.onDestroy();
    }

    private void registerEndCallReceiver() {
        endCallReceiver = new EndCallReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("END_CALL_FROM_OTHER");
        ContextCompat.registerReceiver(this, endCallReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * An inner class, so it can call finishCall on this activity. It skips ACTION_BTN_END_CALL
     * because the hang-up already came from the Dart side.
     */
    class EndCallReceiver extends BroadcastReceiver {
        @RequiresApi(api = Build.VERSION_CODES.O)
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("END_CALL_FROM_OTHER")) {
                AppLog.d("hvhLog:", "END_CALL_FROM_OTHER");
                if (callTimer != null) callTimer.cancel();

                Intent cancel = new Intent("ACTION_CANCEL_NOTI");
                cancel.setPackage(getPackageName());
                sendBroadcast(cancel);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @RequiresApi(api = Build.VERSION_CODES.O)
                    @Override
                    public void run() {
                        finishCall();
                    }
                }, 1000);
            }
        }
    }
}
