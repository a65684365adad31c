// Stand-in for the ad SDK's listener, which can't be had: the two callbacks that the app overrides.
package co.allconnected.lib.ad.base;

public class SimpleAdListener {
    public void onAdShowFailed() {
    }

    public void onAdClosed() {
    }
}
