/*
 * Static helpers that read the installed version code, open the store page for a package, forward
 * an event to StatAgent and check whether animations are off.
 */
package com.garvira.vpnsystem.indiavpn.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import co.allconnected.lib.stat.StatAgent;

public class AppUtils {

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static void openMarket(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // The context may not be an activity, and starting an activity from a non-activity context
        // without a new task throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void logEvent(Context context, String event) {
        StatAgent.logEvent(context, event);
    }

    /**
     * True when the system's animator duration scale is 0, so an animator would jump to its end.
     */
    public static boolean useTimerProgress(Context context) {
        // Defaults to 1 when the setting is absent, so only an explicit 0 counts as off.
        return Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
    }
}
