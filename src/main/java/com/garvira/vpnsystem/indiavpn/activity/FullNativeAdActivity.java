/*
 * Builds the ad for the requested placement and hands the screen's lifetime to that ad through its
 * listener. A failed show or a close finishes the screen. The close path also flags the
 * application, so the main screen skips its return-from-background check.
 */
package com.garvira.vpnsystem.indiavpn.activity;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import co.allconnected.lib.ad.AdShow;
import co.allconnected.lib.ad.base.BaseAd;
import co.allconnected.lib.ad.base.SimpleAdListener;

import com.garvira.vpnsystem.indiavpn.application.AppContext;
import com.garvira.vpnsystem.indiavpn.util.ToastUtil;

/**
 * Shows the native ad of the "placement_name" extra over the app, and the optional "toast" extra.
 * It finishes when the ad closes.
 */
public class FullNativeAdActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String toast = getIntent().getStringExtra("toast");
        if (!TextUtils.isEmpty(toast)) {
            ToastUtil.show(this, toast);
        }
        BaseAd ad = new AdShow.Builder(this).setPlacements(getIntent().getStringExtra("placement_name")).build().getAd();
        // With no ad for the placement, the screen finishes before any listener is attached, so
        // nothing waits on callbacks.
        if (ad == null) {
            finish();
            return;
        }
        ad.setAdListener(new SimpleAdListener() {
            @Override
            public void onAdShowFailed() {
                finish();
            }

            @Override
            public void onAdClosed() {
                // The main screen comes back from this ad, not from the background.
                ((AppContext) getApplication()).setAdClosed(true);
                finish();
            }
        });
        ad.show();
    }
}
