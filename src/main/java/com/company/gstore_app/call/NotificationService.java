/*
 * Receives FCM data messages for incoming calls and stores their fields in CallInfo before
 * choosing how to alert the user. A push without a token is only forwarded to MainActivity as an
 * ACTION_CALL broadcast. If the app's activity was destroyed on Android Q or newer, it rings,
 * posts a notification that cancels itself after 23 seconds, and wakes the screen. Otherwise it
 * opens MainActivity and broadcasts the call. On a locked screen it also starts CallService for
 * the full-screen call UI.
 */
package com.company.gstore_app.call;

import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.company.gstore_app.MainActivity;
import com.company.gstore_app.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import callinfo.CallInfo;

public class NotificationService extends FirebaseMessagingService {
    /**
     * Static and assigned only in showIncomingCallNotification, so cancelCallNotification works
     * only after a call notification has been posted in this process.
     */
    static NotificationManager notificationManager;

    public NotificationService() {
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        try {
            Map<String, String> params = remoteMessage.getData();
            Log.d("hvhLog:", "onMessageReceived" + params.keySet().toString());

            String token = params.get("token");
            String channelName = params.get("chanelName");
            String avatarUrl = params.get("urlPicture");
            String userName = params.get("userName");
            // Stored before any branch, so MainActivity can read the call through
            // sendLockScreenData or the messageData fallback even if the broadcast arrives before
            // it listens.
            CallInfo.getInstance().messageData = params;
            CallInfo.getInstance().urlPicture = avatarUrl;
            CallInfo.getInstance().channelName = channelName;
            CallInfo.getInstance().token = token;
            CallInfo.getInstance().userName = userName;

            Intent intent = new Intent("ACTION_CALL");
            intent.setPackage(getPackageName());
            intent.putExtra("token", token);
            intent.putExtra("chanelName", channelName);
            intent.putExtra("urlPicture", avatarUrl);
            intent.putExtra("userName", userName);

            // Pushes without a token skip the wake, notification and activity launch entirely.
            if (token == null || token.isEmpty()) {
                sendBroadcast(intent);
                return;
            }

            // A destroyed activity on Android Q or newer gets the notification path instead of a
            // direct startActivity.
            if (!token.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && CallInfo.getInstance().appDestroyed) {
                showIncomingCallNotification();
                wakeScreen();
                return;
            }

            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (keyguardManager.inKeyguardRestrictedInputMode()) {
                // Recorded both in CallInfo and as an intent extra, so either route delivers
                // lockScreen to Dart.
                CallInfo.getInstance().lockScreen = "lock";
                intent.putExtra("KEY_LOCK_SCREEN", "lock");

                // MainActivity is launched before the broadcast, but its receiver may not be
                // registered yet. In that case Dart relies on the stored CallInfo values.
                openMainActivity();

                sendBroadcast(intent);

                startCallService();
            } else {
                openMainActivity();

                sendBroadcast(intent);
            }
        } catch (Exception e) {
            Log.e("Error:", "onMessageReceived" + e.toString());
        }
    }

    private void showIncomingCallNotification() {
        // The 23-second auto-cancel is armed before ringing starts, so ringing always gets stopped
        // by cancelCallNotification.
        scheduleNotificationCancel();

        CallInfo.getInstance().startRinging(this);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "notify_001");
        Intent openIntent = new Intent(getApplicationContext(), MainActivity.class);
        // CLEAR_TASK starts MainActivity in a fresh task when the notification is tapped.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, openIntent, 0);

        builder
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle("Cu\u1ed9c g\u1ecdi \u0111\u1ebfn!")
                .setContentText("Cu\u1ed9c g\u1ecdi t\u1eeb " + CallInfo.getInstance().userName +
                        ", b\u1ea5m \u0111\u1ec3 m\u1edf cu\u1ed9c g\u1ecdi")
                .setAutoCancel(true)
                .addAction(R.drawable.phone_end_call, "K\u1ebft th\u00fac", createActionIntent("ACTION_END_CALL"))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel("Your_channel_id", "Channel human readable title", importance);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId("Your_channel_id");
        }

        // Posted under id 1, the id that cancelCallNotification cancels.
        notificationManager.notify(1, builder.build());
    }

    /**
     * Stops ringing and clears token and messageData, so MainActivity's later reads report no
     * pending call.
     */
    static void cancelCallNotification() {
        CallInfo.getInstance().stopRinging();
        CallInfo.getInstance().token = null;
        CallInfo.getInstance().messageData = null;
        notificationManager.cancel(1);
    }

    private void startCallService() {
        Intent intent = new Intent(this, CallService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    public PendingIntent createActionIntent(String action) {
        Intent intent = new Intent(this, NotificationIntentReceiver.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Holds the pending 23-second cancel, which a newer call's notification replaces. */
    static final Handler cancelHandler = new Handler(Looper.getMainLooper());

    private void scheduleNotificationCancel() {
        cancelHandler.removeCallbacksAndMessages(null);
        cancelHandler.postDelayed(NotificationService::cancelCallNotification, 23000);
    }

    private void wakeScreen() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        // Runs only when the screen is off. Both locks release themselves after 10,000 ms.
        if (!powerManager.isInteractive()) {
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                    "MH24_SCREENLOCK");
            wakeLock.acquire(10000);

            PowerManager.WakeLock wakeLock2 = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MH24_SCREENLOCK");
            wakeLock2.acquire(10000);
        }
    }

    void openMainActivity() {
        wakeScreen();

        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK is needed to start an activity from a service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Public and static, so it can be created on its own as the explicit target of the
     * notification's end-call action.
     */
    public static class NotificationIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_END_CALL")) {
                NotificationService.cancelCallNotification();
            }
        }
    }
}
