/*
 * Combines remote config JSON with the counters in PrefsStore to answer yes or no for each ad or
 * popup, and fills and opens the promoted-app menu entry. Each rule reads its own config key: a
 * missing object makes the rule false, and a missing limit falls back to the default passed to
 * optInt. The counters are only read here, so callers must raise them after a show or failure for
 * the limits to take effect.
 */
package com.garvira.vpnsystem.indiavpn.util;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import co.allconnected.lib.ad.promote.PromoteConfig;
import co.allconnected.lib.ad.promote.PromoteLauncher;
import co.allconnected.lib.stat.config.RemoteConfig;

import org.json.JSONObject;

/**
 * Remote config and stored counts behind each ad and popup decision. A decision is off when its
 * config is absent.
 */
public class ConfigLoader {

    public static JSONObject getConnectFailPopupConfig(Context context) {
        return RemoteConfig.getJson("connect_fail_popup_config");
    }

    /**
     * The notice needs its popup config and fewer shows than "show_times_limit" (default 3).
     */
    public static boolean shouldShowNotice(Context context) {
        JSONObject object = getConnectFailPopupConfig(context);
        // Example: with no show_times_limit and a stored count of 2, 2 < 3 shows; at 3 it stops.
        return object != null && PrefsStore.getConnectFailPopupShowCount(context) < object.optInt("show_times_limit", 3);
    }

    /**
     * The connect-fail ad stops once the stored connect-fail count reaches "max_times" (default 3).
     */
    public static boolean shouldShowConnectFailAd(Context context) {
        JSONObject object = RemoteConfig.getJson("connect_fail_ad_config");
        // An empty object {} is present and uses max_times 3, which the connect-fail test relies
        // on.
        return object != null && PrefsStore.getConnectFailCount(context) < object.optInt("max_times", 3);
    }

    /**
     * A connection waits for its ad once the stored connected count reaches "connected_times".
     */
    public static boolean shouldWaitConnectAd(Context context) {
        JSONObject object = RemoteConfig.getJson("connect_wait_ad_config");
        // Without connected_times optInt gives 0, so any count qualifies and an empty object waits
        // from the first connection.
        return object != null && PrefsStore.getConnectedCount(context) >= object.optInt("connected_times");
    }

    /**
     * Shows the promoted app's name in the item's action view. Returns false when no app is
     * promoted.
     */
    public static boolean setupMenuAd(Activity activity, MenuItem item, View.OnClickListener listener) {
        JSONObject app = PromoteConfig.getPromoteApp(activity);
        View view = item.getActionView();
        // Returns false both when nothing is promoted and when the action view is not a TextView,
        // leaving the item's visibility unchanged.
        if (app == null || !(view instanceof TextView)) {
            return false;
        }
        ((TextView) view).setText(app.optString("app_name"));
        view.setOnClickListener(listener);
        item.setVisible(true);
        return true;
    }

    public static void openMenuAd(Activity activity) {
        JSONObject app = PromoteConfig.getPromoteApp(activity);
        if (app != null) {
            // Reads the promoted app again at click time, so the URL comes from the config current
            // at the click, not from when the menu was built.
            PromoteLauncher.openUrl(activity, app.optString("app_url"));
        }
    }
}
