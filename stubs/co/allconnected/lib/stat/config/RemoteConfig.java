// Stand-in for the SDK's remote config, which can't be had: answers from the JSON document at the
// path that the setting remote.config names, read on each call, so a run gives its own values.
package co.allconnected.lib.stat.config;

import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfig {
    public static JSONObject getJson(String key) {
        String path = System.getProperty("remote.config");
        if (path == null) {
            return null;
        }
        try {
            return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).optJSONObject(key);
        } catch (IOException | JSONException e) {
            Log.w("RemoteConfig", "cannot read " + path, e);
            return null;
        }
    }
}
