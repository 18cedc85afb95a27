/*
 * Bridges the Flutter UI and the native incoming-call code. Dart calls arrive on several
 * MethodChannels, and most handlers only park their Result in a static field. That Result stays
 * pending until CallActivityReceiver gets the matching in-app broadcast from CallActivity or
 * NotificationService, and then completes it. Call data itself travels through the object returned
 * by CallInfo.getInstance(), so Dart can also pull it directly through sendLockScreenData.
 * onDestroy sets appDestroyed and configureFlutterEngine clears it, which tells
 * NotificationService whether an activity is available.
 */
package com.company.gstore_app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import callinfo.CallInfo;

public class MainActivity extends FlutterActivity {
    /**
     * Objects.requireNonNull throws if no engine is attached; it is only called from
     * configureFlutterEngine, where the engine already exists.
     */
    private BinaryMessenger getBinaryMessenger() {
        return Objects.requireNonNull(getFlutterEngine()).getDartExecutor().getBinaryMessenger();
    }

    private CallActivityReceiver callReceiver;

    /**
     * The action strings must match those sent by CallActivity and NotificationService.
     * RECEIVER_NOT_EXPORTED limits delivery to this app's own broadcasts, which is why every
     * sender calls setPackage. onDestroy unregisters it.
     */
    private void registerCallReceiver() {
        callReceiver = new CallActivityReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_CALL");
        filter.addAction("ACTION_BTN_VOICE");
        filter.addAction("ACTION_BTN_VOLUME");
        filter.addAction("ACTION_BTN_ACCEPT");
        filter.addAction("ACTION_BTN_END_CALL");
        ContextCompat.registerReceiver(this, callReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        // Opening the app ends any ringing started by NotificationService. Resetting appDestroyed
        // makes later pushes open this activity instead of posting the ringing notification.
        CallInfo.getInstance().stopRinging();
        CallInfo.getInstance().appDestroyed = false;
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        registerCallReceiver();
        // Replies straight away from stored CallInfo data, so it still works when the ACTION_CALL
        // broadcast was sent before this receiver was registered.
        new MethodChannel(getBinaryMessenger(), "CallNativeAndroidWhenAppNotTurnOn").setMethodCallHandler(MainActivity::sendLockScreenData);
        // The handlers on this line and the next three only store the Result. The Dart future
        // stays unresolved until the matching ACTION_* broadcast completes it.
        new MethodChannel(getBinaryMessenger(), "CallNativeAndroid").setMethodCallHandler(MainActivity::setCallResult);
        new MethodChannel(getBinaryMessenger(), "CHANNEL_BTN_VOLUME").setMethodCallHandler(MainActivity::setVolumeResult);
        new MethodChannel(getBinaryMessenger(), "CHANNEL_BTN_VOICE").setMethodCallHandler(MainActivity::setVoiceResult);
        new MethodChannel(getBinaryMessenger(), "CHANNEL_BTN_ACCEPT").setMethodCallHandler(MainActivity::setAcceptResult);
        // Uses an instance method reference because the handler needs this activity's
        // sendBroadcast and getPackageName.
        new MethodChannel(getBinaryMessenger(), "CHANNEL_BTN_END_CALL").setMethodCallHandler(this::handleEndCallChannel);
    }

    /**
     * Succeeds only when both token and channelName are set. It then clears token, so a second
     * call for the same push gets the error reply. For example, if a push stored a token and a
     * channel, the first call returns the map and the next one errors. The method argument is
     * ignored.
     */
    private static void sendLockScreenData(MethodCall call, MethodChannel.Result result) {
        Log.d("hvhLogNe", "CHANNEL_WHEN_LOCK_SCREEN");
        String token = CallInfo.getInstance().token;
        String channelName = CallInfo.getInstance().channelName;
        String urlPicture = CallInfo.getInstance().urlPicture;
        String lockScreen = CallInfo.getInstance().lockScreen;

        // The key "chanelName" is spelled this way to match the intent extras and the FCM data
        // keys used elsewhere.
        Map<String, String> callData = new HashMap<>();
        callData.put("token", token);
        callData.put("chanelName", channelName);
        callData.put("urlPicture", urlPicture);
        callData.put("lockScreen", lockScreen);

        if (token != null && channelName != null) {
            result.success(callData);
            CallInfo.getInstance().token = null;
        }
        else {
            result.error("Error code", "Error Message", "");
        }
    }

    /**
     * Holds the latest pending Result for "CallNativeAndroid". A newer Dart call replaces it, a
     * reply clears it, as a Result takes one reply, and any field still null makes the matching
     * broadcast get dropped.
     */
    static MethodChannel.Result callResult;
    private static void setCallResult(MethodCall call, MethodChannel.Result result) {
        callResult = result;
    }

    static MethodChannel.Result volumeResult;
    private static void setVolumeResult(MethodCall call, MethodChannel.Result result) {
        volumeResult = result;
    }

    static MethodChannel.Result voiceResult;
    private static void setVoiceResult(MethodCall call, MethodChannel.Result result) {
        voiceResult = result;
    }

    static MethodChannel.Result acceptResult;
    private static void setAcceptResult(MethodCall call, MethodChannel.Result result) {
        acceptResult = result;
    }

    static MethodChannel.Result endCallResult;
    /**
     * "onEndCallFromOther" means the remote side hung up, and it is answered at once. Any other
     * method name parks its Result until CallActivity sends ACTION_BTN_END_CALL.
     */
    private void handleEndCallChannel(MethodCall call, MethodChannel.Result result) {
        Log.d("CHANNEL_BTN_ACCEPTNe","0");
        if (call.method.equals("onEndCallFromOther")) {
            Log.d("CHANNEL_BTN_ACCEPTNe","1");
            // Notifications are cleared first through CallService's receiver, then CallActivity's
            // EndCallReceiver closes the call screen.
            sendBroadcast(new Intent("ACTION_CANCEL_NOTI").setPackage(getPackageName()));
            sendBroadcast(new Intent("END_CALL_FROM_OTHER").setPackage(getPackageName()));
            result.success("");
        }
        else {
            Log.d("CHANNEL_BTN_ACCEPTNe","2");
            endCallResult = result;
        }
    }

    /**
     * Static, so it keeps no reference to the activity and reaches the parked Results only through
     * static fields. Any exception, such as missing extras on ACTION_CALL, ends the handler
     * without a reply.
     */
    static class CallActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                switch (intent.getAction()) {
                    case "ACTION_CALL":
                        String token = intent.getExtras().getString("token");
                        String channelName = intent.getExtras().getString("chanelName");
                        String urlPicture = intent.getExtras().getString("urlPicture");
                        String userName = intent.getExtras().getString("userName");
                        String lockScreen = intent.getExtras().getString("KEY_LOCK_SCREEN");

                        Map<String, String> result = new HashMap<>();
                        result.put("token", token);
                        result.put("chanelName", channelName);
                        result.put("urlPicture", urlPicture);
                        result.put("userName", userName);
                        result.put("lockScreen", lockScreen);

                        // With no pending Dart call, the event is dropped even though the map was
                        // already built.
                        if (callResult == null) return;

                        // A non-empty token sends the intent's extras, then clears the stored
                        // token so sendLockScreenData will not deliver the same call again.
                        if (token != null && !token.isEmpty()) {
                            callResult.success(result);
                            CallInfo.getInstance().token = null;
                        }
                        else {
                            // With an empty or missing token, the raw FCM data map saved by
                            // NotificationService is sent instead, if there is one.
                            if (CallInfo.getInstance().messageData != null) {
                                callResult.success(CallInfo.getInstance().messageData);
                            }
                            else {
                                callResult.error("Error code", "Error Message", "");
                            }
                        }
                        callResult = null;
                        break;
                    case "ACTION_BTN_VOICE":
                        // The button cases below carry no state, only "success". The Dart side has
                        // to track toggles such as speaker or mic itself.
                        if(voiceResult == null)  return;
                        voiceResult.success("success");
                        voiceResult = null;
                        break;
                    case "ACTION_BTN_VOLUME":
                        if(volumeResult == null)  return;
                        volumeResult.success("success");
                        volumeResult = null;
                        break;
                    case "ACTION_BTN_ACCEPT":
                        if(acceptResult == null)  return;
                        acceptResult.success("success");
                        acceptResult = null;
                        break;
                    case "ACTION_BTN_END_CALL":
                        if(endCallResult == null)  return;
                        endCallResult.success("success");
                        endCallResult = null;
                        break;
                }
            }
            catch (Exception ex) {

            }
        }
    }

    @Override
    protected void onStart() {
        Log.d("HvhLog", "onStart");
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        Log.d("HvhLog", "onDestroy");
        // Marks the UI as gone, so a later push on Android Q or newer takes NotificationService's
        // notification path.
        CallInfo.getInstance().appDestroyed = true;
        unregisterReceiver(callReceiver);
        super.onDestroy();
    }
}
