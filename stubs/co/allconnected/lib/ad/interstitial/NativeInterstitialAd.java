// Stand-in for the ad SDK's NativeInterstitialAd, which can't be had: a native ad that shows itself.
package co.allconnected.lib.ad.interstitial;

import co.allconnected.lib.ad.nativead.NativeAd;

public class NativeInterstitialAd extends NativeAd {
}
