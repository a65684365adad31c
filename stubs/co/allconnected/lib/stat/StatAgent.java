// Stand-in for the SDK's statistics agent, which can't be had: events are logged.
package co.allconnected.lib.stat;

import android.content.Context;
import android.util.Log;

public class StatAgent {
    public static void logEvent(Context context, String event) {
        Log.i("StatAgent", event);
    }

    public static void logEvent(Context context, String event, String value) {
        Log.i("StatAgent", event + ": " + value);
    }
}
