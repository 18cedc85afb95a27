/*
 * The incoming call of the moment, shared by every component of the process: NotificationService
 * stores the push's fields here, MainActivity hands them to Dart and CallActivity shows them. It
 * also owns the ringing that NotificationService starts when no activity is there to show the call.
 */
package callinfo;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

public class CallInfo {
    private static final CallInfo instance = new CallInfo();

    public String token;
    public String channelName;
    public String urlPicture;
    public String userName;
    public String lockScreen;
    /** The FCM data map of the last push, handed to Dart as it is. */
    public Map<String, String> messageData;
    public boolean appDestroyed;

    private MediaPlayer ringtone;

    public static CallInfo getInstance() {
        return instance;
    }

    /** Plays the phone's default ringtone, repeating, until stopRinging. */
    public void startRinging(Context context) {
        stopRinging();
        ringtone = new MediaPlayer();
        ringtone.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
        try {
            ringtone.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            ringtone.setLooping(true);
            ringtone.prepare();
            ringtone.start();
        } catch (IOException e) {
            Log.e("CallInfo", "no ringtone to play: " + e);
        }
    }

    public void stopRinging() {
        if (ringtone != null) {
            ringtone.release();
            ringtone = null;
        }
    }

    /** The elapsed call time as mm:ss. */
    public String formatDuration(int seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
