// Stand-in for the ad SDK's ad, which can't be had; as it is, an interstitial. No ad network is
// reached: a load takes the time it is given, and show() puts up a plain dialog naming the placement.
package co.allconnected.lib.ad.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public class BaseAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String placement;
    private boolean loading;
    private boolean ready;
    private SimpleAdListener listener;
    private Context context;

    public String getPlacementName() {
        return placement;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isReady() {
        return ready;
    }

    public void setAdListener(SimpleAdListener listener) {
        this.listener = listener;
    }

    /**
     * The screen that show() puts the ad on.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public void load(String placement, long loadMs) {
        this.placement = placement;
        if (loading) {
            return;
        }
        ready = false;
        loading = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loading = false;
                ready = true;
            }
        }, loadMs);
    }

    public void show() {
        if (!ready || !(context instanceof Activity) || ((Activity) context).isFinishing()) {
            if (listener != null) {
                listener.onAdShowFailed();
            }
            return;
        }
        ready = false;
        new AlertDialog.Builder(context)
                .setTitle("Ad")
                .setMessage(placement)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onAdClosed();
                        }
                    }
                })
                .show();
    }
}
