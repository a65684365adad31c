// Stand-in for the ad SDK's manager, which can't be had; no ad network is reached. Remote config
// "ad_config" names the ads: {"load_ms": 1000, "placements": {"placement": {"source": "kind"}}}, with
// the kinds interstitial, full_native, standard_native and native_interstitial.
package co.allconnected.lib.ad;

import android.content.Context;

import co.allconnected.lib.ad.base.BaseAd;
import co.allconnected.lib.ad.interstitial.NativeInterstitialAd;
import co.allconnected.lib.ad.nativead.FullScreenNativeAd;
import co.allconnected.lib.ad.nativead.StandardNativeAd;
import co.allconnected.lib.stat.config.RemoteConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AdManager {
    private static final Map<String, Map<String, BaseAd>> ads = new HashMap<>();
    private static boolean disabled;

    /**
     * Preloads every placement that the config names.
     */
    public static void init(Context context) {
        disabled = false;
        ads.clear();
        JSONObject config = RemoteConfig.getJson("ad_config");
        JSONObject placements = placements(config);
        if (placements != null) {
            for (Iterator<String> it = placements.keys(); it.hasNext(); ) {
                load(config, it.next(), null);
            }
        }
    }

    public static void disableAds() {
        disabled = true;
        ads.clear();
    }

    public static List<BaseAd> getAds(String placement) {
        Map<String, BaseAd> placed = ads.get(placement);
        return placed == null ? null : new ArrayList<>(placed.values());
    }

    private static JSONObject placements(JSONObject config) {
        return config == null ? null : config.optJSONObject("placements");
    }

    private static void load(JSONObject config, String placement, String[] sources) {
        JSONObject placements = placements(config);
        JSONObject units = placements == null ? null : placements.optJSONObject(placement);
        if (disabled || units == null) {
            return;
        }
        long loadMs = config.optLong("load_ms", 1000);
        Map<String, BaseAd> placed = ads.get(placement);
        if (placed == null) {
            placed = new LinkedHashMap<>();
            ads.put(placement, placed);
        }
        for (Iterator<String> it = units.keys(); it.hasNext(); ) {
            String source = it.next();
            if (sources != null && !Arrays.asList(sources).contains(source)) {
                continue;
            }
            BaseAd ad = placed.get(source);
            if (ad == null) {
                ad = newAd(units.optString(source));
            }
            if (ad != null) {
                placed.put(source, ad);
                ad.load(placement, loadMs);
            }
        }
    }

    private static BaseAd newAd(String kind) {
        switch (kind) {
            case "interstitial":
                return new BaseAd();
            case "full_native":
                return new FullScreenNativeAd();
            case "standard_native":
                return new StandardNativeAd();
            case "native_interstitial":
                return new NativeInterstitialAd();
            default:
                return null;
        }
    }

    public static class LoadRequest {
        private String placement;
        private String[] sources;

        public LoadRequest(Context context) {
        }

        /**
         * Ads here are not chosen by the server's country.
         */
        public LoadRequest setFlag(String flag) {
            return this;
        }

        public LoadRequest setPlacement(String placement) {
            this.placement = placement;
            return this;
        }

        /**
         * Limits the load to these sources of the placement.
         */
        public LoadRequest setSources(String[] sources) {
            this.sources = sources;
            return this;
        }

        public LoadRequest build() {
            return this;
        }

        public void load() {
            AdManager.load(RemoteConfig.getJson("ad_config"), placement, sources);
        }
    }
}
