// Stand-in for the ad SDK's show helper, which can't be had: finds the first ready ad of the
// placements, in their order.
package co.allconnected.lib.ad;

import android.content.Context;

import co.allconnected.lib.ad.base.BaseAd;

import java.util.List;

public class AdShow {
    private final Context context;
    private final String[] placements;

    private AdShow(Context context, String[] placements) {
        this.context = context;
        this.placements = placements;
    }

    public static boolean isAdReady(String... placements) {
        return findReady(placements) != null;
    }

    public BaseAd getAd() {
        BaseAd ad = findReady(placements);
        if (ad != null) {
            ad.setContext(context);
        }
        return ad;
    }

    private static BaseAd findReady(String[] placements) {
        for (String placement : placements) {
            List<BaseAd> list = AdManager.getAds(placement);
            if (list != null) {
                for (BaseAd ad : list) {
                    if (ad.isReady()) {
                        return ad;
                    }
                }
            }
        }
        return null;
    }

    public static class Builder {
        private final Context context;
        private String[] placements = new String[0];

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Ads here are not chosen by the server's country.
         */
        public Builder setFlag(String flag) {
            return this;
        }

        public Builder setPlacements(String... placements) {
            this.placements = placements;
            return this;
        }

        public AdShow build() {
            return new AdShow(context, placements);
        }
    }
}
