// Stand-in for the ad SDK's FullScreenNativeAd, which can't be had: a kind of ad that the app tells apart.
package co.allconnected.lib.ad.nativead;

public class FullScreenNativeAd extends NativeAd {
}
