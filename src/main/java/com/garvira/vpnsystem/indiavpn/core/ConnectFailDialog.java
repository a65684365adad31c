/*
 * Popup with close, retry and upgrade buttons whose three texts come from ConfigLoader's
 * connect-fail config. The constructor fills the views at once. If the config is missing or any
 * text is empty, canShow stays false and show() does nothing, so callers can always call show(). A
 * retry or upgrade click dismisses the popup, calls the listener and logs an event. Each
 * successful show also logs an event and adds one to a count kept in PrefsStore.
 */
package com.garvira.vpnsystem.indiavpn.core;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.crashlytics.android.Crashlytics;
import com.garvira.vpnsystem.indiavpn.R;
import com.garvira.vpnsystem.indiavpn.util.AppUtils;
import com.garvira.vpnsystem.indiavpn.util.ConfigLoader;
import com.garvira.vpnsystem.indiavpn.util.PrefsStore;

import org.json.JSONObject;

public class ConnectFailDialog extends AppCompatDialog implements View.OnClickListener {

    private ConnectFailListener listener;
    /**
     * Only bindContent clears this. Once it is false it stays false, and show() becomes a no-op
     * for this instance.
     */
    private boolean canShow = true;

    public ConnectFailDialog(Context context) {
        super(context, R.style.ConnectFailDialog);
        setContentView(R.layout.dialog_connect_fail);
        bindContent();
    }

    private void bindContent() {
        TextView tvGuide = findViewById(R.id.tv_guide);
        TextView tvRetry = findViewById(R.id.tv_retry);
        TextView tvUpgrade = findViewById(R.id.tv_upgrade);
        ImageView ivClose = findViewById(R.id.iv_close);

        JSONObject cfgObj = ConfigLoader.getConnectFailPopupConfig(getContext());
        // Returning here and at the empty-text check happens before any click listener is
        // attached, so a popup that can't be shown has no buttons wired.
        if (cfgObj == null) {
            canShow = false;
            return;
        }
        String guide = cfgObj.optString("guide_text");
        String upgradeStr = cfgObj.optString("positive_text");
        String retryStr = cfgObj.optString("negative_text");

        // All three texts are required. For example, a config with guide and positive text but an
        // empty negative_text hides the popup entirely.
        if (TextUtils.isEmpty(guide) || TextUtils.isEmpty(upgradeStr) || TextUtils.isEmpty(retryStr)) {
            canShow = false;
            return;
        }

        if (ivClose != null) {
            ivClose.setOnClickListener(this);
        }

        if (tvRetry != null) {
            tvRetry.setOnClickListener(this);
            tvRetry.setText(retryStr);
        }

        if (tvUpgrade != null) {
            tvUpgrade.setOnClickListener(this);
            tvUpgrade.setText(upgradeStr);
        }

        if (tvGuide != null) {
            tvGuide.setText(guide);
        }
    }

    @Override
    public void dismiss() {
        // Any Throwable from closing, for example when the window is already gone, is dropped.
        // This lets onClick go on to the listener and logging.
        try {
            super.dismiss();
        } catch (Throwable e) {
            // ignored
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_close) {
            dismiss();
        } else if (v.getId() == R.id.tv_retry) {
            // The listener runs only after the popup is closed, and the event is logged after the
            // listener returns. The close button calls no listener method.
            dismiss();
            if (listener != null) {
                listener.onRetry();
            }
            AppUtils.logEvent(getContext(), "vpn_6_connect_fail_popup_retry");
        } else if (v.getId() == R.id.tv_upgrade) {
            dismiss();
            if (listener != null) {
                listener.onUpgrade();
            }
            AppUtils.logEvent(getContext(), "vpn_6_connect_fail_popup_upgrade");
        }
    }

    @Override
    public void show() {
        if (!canShow) {
            return;
        }
        // The event and the count update run only if super.show() did not throw. Example: a stored
        // count of 2 becomes 3 after a successful show.
        try {
            super.show();
            AppUtils.logEvent(getContext(), "vpn_6_connect_fail_popup_show");
            int cnt = PrefsStore.getConnectFailPopupShowCount(getContext());
            PrefsStore.setConnectFailPopupShowCount(getContext(), cnt + 1);
        } catch (Throwable e) {
            Crashlytics.logException(e);
        }
    }

    public void setListener(ConnectFailListener listener) {
        this.listener = listener;
    }

    public interface ConnectFailListener {
        void onRetry();
        void onUpgrade();
    }
}
