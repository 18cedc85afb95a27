/*
 * Drives CallActivity, the call screen, as a user on a locked phone meets it. ring pushes a call,
 * runs the CallService that the push started, and opens the screen from the full-screen intent of
 * that service's notification. Button clicks are checked both on screen and through Dart replies
 * sent on the button channels beforehand, which are answered once the main looper runs. Timing is
 * checked by idling the main looper for set spans: the answer controls show within 2.5 seconds,
 * the call timer counts seconds, and ending closes the screen after a one- or two-second delay.
 */
package com.company.gstore_app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.company.gstore_app.Hosts;
import com.company.gstore_app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {
    Application app;
    NotificationManager notifications;
    Activity main;
    CallActivity screen;

    @Before
    public void setUp() throws Exception {
        Hosts.reset();
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
        main = Hosts.launch().get();
    }

    @After
    public void disarmTimeout() {
        // The timeout runs on a real 24-second Timer, which would outlive this test.
        if (screen != null) screen.isAccepted = true;
    }

    @Test
    public void screenShowsConnectingThenTheAnswerControls() throws Exception {
        ring(Hosts.CALL);

        // The screen has to show over the lock screen, since ring locks the keyguard before the
        // push.
        assertTrue(shadowOf(screen).getShowWhenLocked());
        assertEquals("Lan", text(R.id.tv_name));
        // Right after opening, the status line holds its first text and the answer controls stay
        // hidden.
        assertEquals("\u0110ang k\u1ebft n\u1ed1i", text(R.id.tv_count_time));
        assertEquals(View.GONE, screen.findViewById(R.id.ln_start_call).getVisibility());

        // Within 2.5 seconds the answer controls show and the status text is emptied.
        idle(2500);

        assertEquals(View.VISIBLE, screen.findViewById(R.id.ln_start_call).getVisibility());
        assertEquals("", text(R.id.tv_count_time));
    }

    @Test
    public void missingNameShowsUser() throws Exception {
        // Hosts.CALL is made by Map.of and cannot change, so userName is removed from a HashMap
        // copy; the screen then shows User.
        Map<String, String> call = new HashMap<>(Hosts.CALL);
        call.remove("userName");
        ring(call);
        assertEquals("User", text(R.id.tv_name));
    }

    @Test
    public void acceptShowsInCallControlsAndCountsTheTime() throws Exception {
        ring(Hosts.CALL);
        // The reply is sent before the click, so the accept click is what answers it.
        Hosts.Reply accept = Hosts.dart(main, "CHANNEL_BTN_ACCEPT", "accept");
        // The answer controls have to be showing before btn_accept is clicked.
        idle(2500);

        screen.findViewById(R.id.btn_accept).performClick();
        // idle(0) runs what the click posted to the main looper without moving its clock.
        idle(0);

        assertEquals("success", accept.answer);
        assertTrue(screen.isAccepted);
        assertEquals(View.GONE, screen.findViewById(R.id.ln_start_call).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_end_call).getVisibility());
        // One second after accepting, the timer reads 00:00; 65 seconds more give 65 / 60 = 1
        // minute and 65 % 60 = 5 seconds, shown as 01:05 by formatDuration.
        idle(1000);
        assertEquals("00:00", text(R.id.tv_count_time));
        idle(65000);
        assertEquals("01:05", text(R.id.tv_count_time));
    }

    @Test
    public void speakerAndMicSwapIconsAndTellDart() throws Exception {
        ring(Hosts.CALL);
        Hosts.Reply volume = Hosts.dart(main, "CHANNEL_BTN_VOLUME", "volume");
        Hosts.Reply voice = Hosts.dart(main, "CHANNEL_BTN_VOICE", "voice");

        // A first click on each button swaps both icons and answers Dart; a second click brings
        // the first icons back.
        screen.findViewById(R.id.btn_volume).performClick();
        screen.findViewById(R.id.btn_voice).performClick();
        idle(0);

        assertEquals("success", volume.answer);
        assertEquals("success", voice.answer);
        // Icons are compared by the resource id each drawable was created from.
        assertEquals(R.drawable.big_volume, icon(R.id.img_volume));
        assertEquals(R.drawable.un_mic, icon(R.id.img_voice));
        screen.findViewById(R.id.btn_volume).performClick();
        screen.findViewById(R.id.btn_voice).performClick();
        assertEquals(R.drawable.volume, icon(R.id.img_volume));
        assertEquals(R.drawable.mic, icon(R.id.img_voice));
    }

    @Test
    public void declineEndsTheCall() throws Exception {
        ring(Hosts.CALL);
        Hosts.Reply end = Hosts.dart(main, "CHANNEL_BTN_END_CALL", "end");

        // Declining sends the same end to Dart as the end-call button but closes the screen after
        // one second instead of two.
        screen.findViewById(R.id.btn_not_accept).performClick();

        assertEnded(end, 1000);
    }

    @Test
    public void endCallButtonShowsEndedAndCloses() throws Exception {
        ring(Hosts.CALL);
        Hosts.Reply end = Hosts.dart(main, "CHANNEL_BTN_END_CALL", "end");

        screen.findViewById(R.id.btn_end_call).performClick();

        // The end-call button first shows the ending text in the status line.
        assertEquals("K\u1ebft th\u00fac cu\u1ed9c g\u1ecdi", text(R.id.tv_count_time));
        assertEnded(end, 2000);
    }

    @Test
    public void unansweredCallEndsAfter24Seconds() throws Exception {
        ring(Hosts.CALL);
        Hosts.Reply end = Hosts.dart(main, "CHANNEL_BTN_END_CALL", "end");

        // The timeout runs on a real Timer that idling the looper does not advance, so the test
        // sleeps in real time, up to 30 seconds in 100 ms steps, idling after each step so the end
        // can reach Dart.
        for (int i = 0; i < 300 && end.answer == null; i++) {
            Thread.sleep(100);
            idle(0);
        }

        assertEnded(end, 1000);
    }

    @Test
    public void remoteHangUpIsAnsweredAtOnceAndClosesTheScreen() throws Exception {
        ring(Hosts.CALL);

        // A hang-up from the other side is answered at once with an empty string; the notification
        // goes after an idle and the screen closes one second later.
        Hosts.Reply hangUp = Hosts.dart(main, "CHANNEL_BTN_END_CALL", "onEndCallFromOther");

        assertEquals("", hangUp.answer);
        idle(0);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertFalse(screen.isFinishing());
        idle(1000);
        assertTrue(screen.isFinishing());
    }

    /** A call on the locked screen, as the user meets it: CallService's full-screen intent opens the screen. */
    private void ring(Map<String, String> call) throws Exception {
        // Locks the keyguard so the push takes the lock-screen path, which starts CallService.
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        Hosts.push(call);
        // The push only asks for CallService; building it from the started intent and running
        // startCommand posts the call notification.
        Robolectric.buildService(CallService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The screen is built from the Intent saved in the notification's full-screen
        // PendingIntent.
        screen = Robolectric.buildActivity(CallActivity.class,
                shadowOf(shadowOf(notifications).getNotification(0).fullScreenIntent).getSavedIntent()).setup().get();
    }

    /**
     * The end every closing path shares: Dart's end reply is success and the notifications are
     * gone at once, while the screen finishes only after closeDelay milliseconds.
     */
    private void assertEnded(Hosts.Reply end, int closeDelay) {
        idle(0);
        assertEquals("success", end.answer);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertFalse(screen.isFinishing());
        idle(closeDelay);
        assertTrue(screen.isFinishing());
    }

    private void idle(int millis) {
        // idleFor moves the main looper's clock forward and runs the tasks due by then;
        // java.util.Timer tasks are not affected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int icon(int id) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so icons are
        // compared as ids.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
