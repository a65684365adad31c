// Stand-in for the ad SDK's promotion config, which can't be had: the promoted app is remote config
// "promote_app".
package co.allconnected.lib.ad.promote;

import android.content.Context;

import co.allconnected.lib.stat.config.RemoteConfig;

import org.json.JSONObject;

public class PromoteConfig {
    public static JSONObject getPromoteApp(Context context) {
        return RemoteConfig.getJson("promote_app");
    }
}
