/*
 * Static accessors over one private preferences file named app_prefs, one key per value. Every
 * method opens the file from the given context, so any context of the app sees the same data.
 * Writes use apply, which updates the in-memory copy at once and persists in the background, so a
 * read right after a write sees the new value. There is no increment method: callers read a
 * counter, add one and write it back, as VpnMainActivity does with the connected count.
 */
package com.garvira.vpnsystem.indiavpn.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored records, one preference key a value.
 */
public class PrefsStore {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    public static long getLastAdShownTime(Context context) {
        return prefs(context).getLong("last_ad_shown_time", 0);
    }

    public static void markAdShown(Context context) {
        prefs(context).edit().putLong("last_ad_shown_time", System.currentTimeMillis()).apply();
    }

    public static int getConnectedCount(Context context) {
        return prefs(context).getInt("connected_count", 0);
    }

    public static void setConnectedCount(Context context, int count) {
        prefs(context).edit().putInt("connected_count", count).apply();
    }

    public static int getConnectFailCount(Context context) {
        return prefs(context).getInt("connect_fail_count", 0);
    }

    public static void setConnectFailCount(Context context, int count) {
        prefs(context).edit().putInt("connect_fail_count", count).apply();
    }

    public static int getConnectFailPopupShowCount(Context context) {
        return prefs(context).getInt("connect_fail_popup_show_count", 0);
    }

    public static void setConnectFailPopupShowCount(Context context, int count) {
        prefs(context).edit().putInt("connect_fail_popup_show_count", count).apply();
    }

    public static boolean hasConnectWaitFlag(Context context) {
        return prefs(context).getBoolean("connect_wait_flag", false);
    }

    public static boolean hasAdWaitFlag(Context context) {
        return prefs(context).getBoolean("ad_wait_flag", false);
    }

    public static String getUpgradeShowRecord(Context context) {
        // null until a record is written; the upgrade tests store it as version and count, such as
        // "2,1".
        return prefs(context).getString("upgrade_show_record", null);
    }

    public static void setUpgradeShowRecord(Context context, String record) {
        prefs(context).edit().putString("upgrade_show_record", record).apply();
    }

    public static long getUpgradeShowTime(Context context) {
        return prefs(context).getLong("upgrade_show_time", 0);
    }

    public static void saveUpgradeShowTime(Context context) {
        prefs(context).edit().putLong("upgrade_show_time", System.currentTimeMillis()).apply();
    }
}
