// Stand-in for the crash reporting SDK, which no registry serves: reports are logged.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "reported", throwable);
    }
}
