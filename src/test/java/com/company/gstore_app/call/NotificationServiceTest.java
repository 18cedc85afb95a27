/*
 * Checks what a call push does in the service the manifest names for FCM, in two phone states.
 * With the keyguard locked and MainActivity open, the push marks the call as lock, answers Dart's
 * waiting call, restarts MainActivity and starts CallService, whose notification carries the
 * full-screen intent for CallActivity. With MainActivity destroyed and the screen off, the push
 * instead starts a looping ringtone, holds a wake lock and posts notification 1. That notification
 * goes, and the ringtone is released, either when it times out or when its end action is sent.
 */
package com.company.gstore_app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.os.PowerManager;

import com.company.gstore_app.Hosts;
import com.company.gstore_app.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.Map;

import callinfo.CallInfo;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    Application app;
    NotificationManager notifications;

    @Before
    public void setUp() {
        Hosts.reset();
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
    }

    @Test
    public void lockScreenPushPostsTheFullScreenCallNotification() throws Exception {
        Activity main = Hosts.launch().get();
        Hosts.Reply reply = Hosts.dart(main, "CallNativeAndroid", "call");
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);

        Hosts.push(Hosts.CALL);

        // The lock mark is kept in CallInfo and also put into the map that answers Dart.
        assertEquals("lock", CallInfo.getInstance().lockScreen);
        assertEquals("lock", ((Map<?, ?>) reply.answer).get("lockScreen"));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The push only starts CallService; creating the service from the started intent and
        // calling startCommand posts notification 0.
        Robolectric.buildService(CallService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Notification call = shadowOf(notifications).getNotification(0);
        assertEquals("123", call.getChannelId());
        assertEquals(Notification.CATEGORY_CALL, call.category);
        assertEquals("Lan", call.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(CallActivity.class.getName(),
                shadowOf(call.fullScreenIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pushAfterDestroyRingsUntilTheNotificationTimesOut() throws Exception {
        // The ringing notification opens MainActivity when tapped and has the end action as its
        // first action.
        Notification ringing = pushAfterDestroy();

        assertEquals(MainActivity.class.getName(),
                shadowOf(ringing.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("K\u1ebft th\u00fac", ringing.actions[0].title.toString());
        // The wake lock is held while the call rings.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // By 23 seconds without an answer the notification is gone and the player is released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(23));

        assertNull(shadowOf(notifications).getNotification(1));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(Hosts.ringtone).getState());
    }

    @Test
    public void endCallActionStopsRingingAndClearsTheCall() throws Exception {
        Notification ringing = pushAfterDestroy();

        // Sending the action's PendingIntent delivers it through the main looper, which idle then
        // runs.
        ringing.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(notifications).getNotification(1));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(Hosts.ringtone).getState());
        // Ending the call clears the stored token and data map as well as stopping the ringtone.
        assertNull(CallInfo.getInstance().token);
        assertNull(CallInfo.getInstance().messageData);
    }

    /** A push while the screen is off after MainActivity was destroyed: returns the ringing notification. */
    private Notification pushAfterDestroy() throws Exception {
        // Launching and then destroying MainActivity sets CallInfo.appDestroyed, which steers the
        // push to the ringing path.
        Hosts.launch().destroy();
        // Marks the screen as off before the push.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);

        Hosts.push(Hosts.CALL);

        // The push has started the player and set it to loop.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(Hosts.ringtone).getState());
        assertTrue(Hosts.ringtone.isLooping());
        return shadowOf(notifications).getNotification(1);
    }
}
