package com.company.gstore_app;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * The start (README): runs the app in its host, Robolectric, from the manifest's launcher activity,
 * then plays Dart and FCM once: Dart waits on CallNativeAndroid, FCM delivers one push built from
 * -Dtoken, -DchanelName, -DurlPicture and -DuserName, and Dart pulls CallNativeAndroidWhenAppNotTurnOn.
 * It prints what Dart received. Its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Activity main = Hosts.launch().get();
        Hosts.Reply call = Hosts.dart(main, "CallNativeAndroid", "call");
        Map<String, String> push = new HashMap<>();
        for (String key : new String[] {"token", "chanelName", "urlPicture", "userName"}) {
            push.put(key, System.getProperty(key, ""));
        }
        Hosts.push(push);
        System.out.println("Dart CallNativeAndroid <- " + call);
        System.out.println("Dart CallNativeAndroidWhenAppNotTurnOn <- "
                + Hosts.dart(main, "CallNativeAndroidWhenAppNotTurnOn", "get"));
    }
}
