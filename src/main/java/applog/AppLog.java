/*
 * The app's debug log: one line a call, written as android.util.Log.d writes it.
 */
package applog;

import android.util.Log;

public class AppLog {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
