package com.company.gstore_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Map;

import callinfo.CallInfo;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Plays the app's hosts in the tests and the start example: Android's launcher, FCM and the Dart UI. */
public class Hosts {
    /** The data of one incoming-call push. */
    public static final Map<String, String> CALL = Map.of("token", "tk", "chanelName", "room1",
            "urlPicture", "http://localhost:9/a.png", "userName", "Lan");

    /** The player that CallInfo.startRinging made last. */
    public static MediaPlayer ringtone;

    /** Clears the call state of the process, which outlives each test, and gives the phone a ringtone. */
    public static void reset() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> ringtone = player);
        CallInfo info = CallInfo.getInstance();
        info.stopRinging();
        info.token = info.channelName = info.urlPicture = info.userName = info.lockScreen = null;
        info.messageData = null;
        info.appDestroyed = false;
    }

    /** Starts the manifest's launcher activity as Android does; the Flutter stand-in configures it. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Delivers a data push to the service that the manifest names for FCM's messages. */
    public static void push(Map<String, String> data) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        String name = app.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name;
        Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
        RemoteMessage.Builder message = new RemoteMessage.Builder("gstore");
        data.forEach(message::addData);
        ((FirebaseMessagingService) Robolectric.buildService(type).create().get()).onMessageReceived(message.build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls a MethodChannel as Dart does; the reply holds the answer once the app gives it. */
    public static Reply dart(Activity main, String channel, String method) {
        Reply reply = new Reply();
        ((FlutterActivity) main).getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .send(channel, new MethodCall(method, null), reply);
        return reply;
    }

    public static class Reply implements MethodChannel.Result {
        public Object answer;
        public String error;

        @Override
        public void success(Object result) {
            answer = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            error = errorCode;
        }

        @Override
        public String toString() {
            return error != null ? "error: " + error : answer != null ? "success: " + answer : "(no answer yet)";
        }
    }
}
