/*
 * Started from NotificationService when a call arrives on a locked screen. It posts a
 * high-priority call-category notification whose full-screen intent opens CallActivity, enters the
 * foreground with it, and then leaves the foreground again at once. Its CancelNotiReceiver clears
 * every notification of the app when any component broadcasts ACTION_CANCEL_NOTI.
 */
package com.company.gstore_app.call;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.company.gstore_app.R;

import callinfo.CallInfo;

public class CallService extends Service {
    /**
     * Set in showCallNotification and used later by CancelNotiReceiver, so that receiver needs
     * showCallNotification to have run first.
     */
    NotificationManager notificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerCancelReceiver();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(cancelReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showCallNotification();
        // The system does not recreate this service after killing it, so a lost call notification
        // is not reposted.
        return START_NOT_STICKY;
    }

    private void showCallNotification() {
        Intent notificationIntent = new Intent(this, CallActivity.class);
        // This PendingIntent is used as the full-screen intent, which can launch CallActivity
        // directly over the lock screen.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle("Cu\u1ed9c g\u1ecdi \u0111\u1ebfn")
                .setContentText(CallInfo.getInstance().userName)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setFullScreenIntent(pendingIntent, true);


        notificationBuilder.setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The same string serves as both the channel id and its name, with high importance.
            String channelId = "123";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelId,
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder.setChannelId(channelId);
        }

        Notification notification = notificationBuilder.build();

        // On Android Q and newer, the notification is also posted under id 0. That copy survives
        // the stopForeground call below until ACTION_CANCEL_NOTI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            notificationManager.notify(0, notification);
        }

        // A service started through startForegroundService must call startForeground promptly.
        startForeground(1, notification);

        // Sends the system's close-system-dialogs broadcast.
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        // Passing true removes the foreground notification with id 1 as well as leaving foreground
        // state.
        stopForeground(true);
    }

    /** One receiver per service instance, registered in onCreate and unregistered in onDestroy. */
    CancelNotiReceiver cancelReceiver;

    private void registerCancelReceiver() {
        cancelReceiver = new CancelNotiReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_CANCEL_NOTI");
        ContextCompat.registerReceiver(this, cancelReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    class CancelNotiReceiver extends BroadcastReceiver {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "ACTION_CANCEL_NOTI":
                    // cancelAll clears this app's notifications, including the one posted under id
                    // 0 and NotificationService's id 1.
                    notificationManager.cancelAll();
                    break;
                default:
                    break;
            }
        }
    }
}
