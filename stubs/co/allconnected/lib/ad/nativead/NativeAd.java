// Stand-in for the ad SDK's NativeAd, which can't be had: a kind of ad that the app tells apart.
package co.allconnected.lib.ad.nativead;

import co.allconnected.lib.ad.base.BaseAd;

public abstract class NativeAd extends BaseAd {
}
