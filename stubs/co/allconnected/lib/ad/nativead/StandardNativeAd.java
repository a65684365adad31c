// Stand-in for the ad SDK's StandardNativeAd, which can't be had: a kind of ad that the app tells apart.
package co.allconnected.lib.ad.nativead;

public class StandardNativeAd extends NativeAd {
}
