/*
 * Checks MainActivity's side of an incoming call under Robolectric, with Hosts playing the
 * launcher, FCM and Dart. Each test starts from Hosts.reset, because CallInfo is one object for
 * the whole process and would otherwise keep the last test's call and ringing. A Dart call on
 * CallNativeAndroid gets no answer until a push arrives, so those tests launch, call, then push.
 * CallNativeAndroidWhenAppNotTurnOn instead answers from a call that a push stored before launch,
 * and it gives that call only once.
 */
package com.company.gstore_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Map;

import callinfo.CallInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() {
        Hosts.reset();
    }

    @Test
    public void startStopsRingingAndClearsAppDestroyedAndDestroySetsIt() throws Exception {
        // Fakes a ringing call and a destroyed app before launch, so the launch alone has to stop
        // the player and clear the flag.
        CallInfo.getInstance().startRinging(RuntimeEnvironment.getApplication());
        CallInfo.getInstance().appDestroyed = true;

        ActivityController<? extends Activity> main = Hosts.launch();

        assertTrue(main.get() instanceof MainActivity);
        // END is the state a released player is in; Hosts.ringtone is the player that startRinging
        // created.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(Hosts.ringtone).getState());
        assertFalse(CallInfo.getInstance().appDestroyed);
        main.destroy();
        assertTrue(CallInfo.getInstance().appDestroyed);
    }

    @Test
    public void pushWhileOpenAnswersTheParkedCallWithTheCall() throws Exception {
        Activity main = Hosts.launch().get();
        // The call has no answer until a push comes, so the answer is still null here.
        Hosts.Reply reply = Hosts.dart(main, "CallNativeAndroid", "call");
        assertNull(reply.answer);

        Hosts.push(Hosts.CALL);

        // The answer holds the call's fields; withoutNulls drops lockScreen, which is null because
        // the keyguard is not locked, so the map equals the four pushed keys.
        assertEquals(Hosts.CALL, withoutNulls(reply.answer));
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Giving the call to the waiting reply uses it up, so the stored-call channel then answers
        // with an error.
        assertEquals("the call goes to Dart once", "Error code",
                Hosts.dart(main, "CallNativeAndroidWhenAppNotTurnOn", "get").error);
    }

    @Test
    public void pushWithoutTokenAnswersTheDataMapOrTheError() throws Exception {
        Activity main = Hosts.launch().get();
        Hosts.Reply reply = Hosts.dart(main, "CallNativeAndroid", "call");
        // A push without a token is not treated as a call: the waiting reply gets the whole data
        // map and no activity is started.
        Hosts.push(Map.of("type", "missed", "userName", "Lan"));
        assertEquals(Map.of("type", "missed", "userName", "Lan"), reply.answer);
        assertNull("no activity is opened", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // With messageData cleared and an ACTION_CALL broadcast carrying an empty token, the
        // waiting reply gets the error instead.
        CallInfo.getInstance().messageData = null;
        reply = Hosts.dart(main, "CallNativeAndroid", "call");
        main.sendBroadcast(new Intent("ACTION_CALL").setPackage(main.getPackageName()).putExtra("token", ""));
        // The broadcast is delivered on the main looper, so the looper must be idled before the
        // reply is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Error code", reply.error);
    }

    @Test
    public void storedCallIsAnsweredOnceThenTheError() throws Exception {
        // The push comes before any activity exists, so its call is stored and only read when Dart
        // asks after launch.
        Hosts.push(Hosts.CALL);
        Activity main = Hosts.launch().get();

        Hosts.Reply first = Hosts.dart(main, "CallNativeAndroidWhenAppNotTurnOn", "get");
        Hosts.Reply second = Hosts.dart(main, "CallNativeAndroidWhenAppNotTurnOn", "get");

        // This answer carries token, channel and picture but no userName, unlike the map that
        // CallNativeAndroid answers with.
        assertEquals(Map.of("token", "tk", "chanelName", "room1", "urlPicture", "http://localhost:9/a.png"),
                withoutNulls(first.answer));
        assertEquals("Error code", second.error);
    }

    /** Drops the map's null values (lockScreen is null off the lock screen). */
    static Map<?, ?> withoutNulls(Object map) {
        ((Map<?, ?>) map).values().removeIf(v -> v == null);
        // removeIf works on the map itself, so the caller's answer is changed in place and then
        // returned.
        return (Map<?, ?>) map;
    }
}
