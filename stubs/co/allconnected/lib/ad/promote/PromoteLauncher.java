// Stand-in for the ad SDK's promotion launcher, which can't be had: opens the promoted app's page or
// the app itself.
package co.allconnected.lib.ad.promote;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PromoteLauncher {
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the installed app, or its market page when it is not installed.
     */
    public static void openApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            openUrl(context, "market://details?id=" + packageName);
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
