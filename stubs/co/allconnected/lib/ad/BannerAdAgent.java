// Stand-in for the ad SDK's banner agent, which can't be had: a refresh loads the "banner"
// placement again.
package co.allconnected.lib.ad;

import android.content.Context;

public class BannerAdAgent {
    private final Context context;

    public BannerAdAgent(Context context) {
        this.context = context;
    }

    public void refresh() {
        new AdManager.LoadRequest(context).setPlacement("banner").build().load();
    }
}
