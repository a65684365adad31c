/*
 * Static helpers that build AlertDialogs. Two exit dialogs disconnect the VPN first and end the
 * process when closed, and a plain exit dialog only ends the process. An upgrade prompt is limited
 * by remote config, a per-version show record and a last-shown time in PrefsStore. A retry dialog
 * offers a promoted app. The class keeps no fields; all state lives in RemoteConfig and
 * PrefsStore, and each show method returns whether it actually showed something.
 */
package com.garvira.vpnsystem.indiavpn.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.allconnected.lib.VpnAgent;
import co.allconnected.lib.ad.promote.PromoteConfig;
import co.allconnected.lib.ad.promote.PromoteLauncher;
import co.allconnected.lib.stat.StatAgent;
import co.allconnected.lib.stat.config.RemoteConfig;
import co.allconnected.lib.user.UserState;

import com.crashlytics.android.Crashlytics;
import com.garvira.vpnsystem.indiavpn.R;
import com.garvira.vpnsystem.indiavpn.util.AppUtils;
import com.garvira.vpnsystem.indiavpn.util.PrefsStore;

import org.json.JSONObject;

public class DialogUtils {

    public interface UpgradeListener {
        void onUpgrade();
        void onDismiss();
    }

    public interface AdActionListener {
        void onRetry();
        void onOpenUrl();
    }

    public static boolean isAdDisabled(Context context) {
        return false;
    }

    /**
     * Disconnects an active VPN, then shows a dialog that can't be cancelled and whose only button
     * opens the store page for this app. Cancelling from that button leads to the dismiss
     * listener, which ends the process.
     */
    public static void showForcedExitDialog(final Context context) {
        VpnAgent vpnAgent = VpnAgent.getInstance(context);
        if (vpnAgent.isConnected()) {
            vpnAgent.disconnect();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.cancel();
                    AppUtils.openMarket(context, context.getPackageName());
                } catch (Exception e) {
                    // ignored
                }
            }
        });

        // 构建一个 TextView
        TextView textView = new TextView(context);
        textView.setTextColor(context.getResources().getColor(R.color.dialog_text));
        textView.setText(context.getString(R.string.forced_exit_msg));
        // Converts dp sizes to pixels with the system density. At density 2.0 the icon gap is 32
        // px, side and top padding are 48 px and bottom padding is 16 px.
        float density = Resources.getSystem().getDisplayMetrics().density;
        // 设置图标
        Drawable drawable = context.getResources().getDrawable(R.drawable.ic_update);
        // setCompoundDrawables uses the drawable's own bounds. Without these bounds the icon would
        // have zero size.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // 设置图标和文字之间的边距
        textView.setCompoundDrawablePadding((int) (16 * density));
        // 设置图标在文字的哪边
        boolean rtl = context.getResources().getBoolean(R.bool.is_right_to_left);
        // Right-to-left layouts put the icon on the right side of the text instead of the left.
        if (rtl) {
            textView.setCompoundDrawables(null, null, drawable, null);
        } else {
            textView.setCompoundDrawables(drawable, null, null, null);
        }
        // 设置文字垂直居中
        textView.setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (24 * density);
        // 设置TextView padding
        textView.setPadding(padding, padding, padding, (int) (8 * density));
        // 设置字体大小
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        // 禁止点外部关闭弹框
        AlertDialog dialog = builder.create();
        dialog.setView(textView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // Any way the dialog closes ends this process.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        dialog.show();
    }

    /**
     * Same disconnect step as the forced exit, with a fixed title and message. The button ends the
     * process even if dismissing throws, because the catch sits only around dismiss().
     */
    public static void showErrorExitDialog(final Context context) {
        VpnAgent vpnAgent = VpnAgent.getInstance(context);
        if (vpnAgent.isConnected()) {
            vpnAgent.disconnect();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.error_exit_title);
        builder.setMessage(R.string.error_exit_msg);
        builder.setPositiveButton(R.string.error_exit_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                    // ignored
                }
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Asks to exit without touching the VPN connection. Only the button closes the dialog, and it
     * ends the process.
     */
    public static void showExitDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.exit_msg);
        builder.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Shows a remote-configured upgrade prompt and returns true only when it was shown. It needs
     * non-empty title, content and button text, and version_code above the installed version. Then
     * the stored show count for that version must be under the limit (default 3), and more than
     * hours_limit (default 48) must have passed since the last show.
     */
    public static boolean showUpgradeDialog(final Context context, final UpgradeListener listener) {
        JSONObject configObj = RemoteConfig.getJson("upgrade_config");
        if (configObj != null) {
            String title = configObj.optString("title");
            String content = configObj.optString("content");
            String upgradeBtn = configObj.optString("upgrade_btn");
            int versionSet = configObj.optInt("version_code", 0);
            int hoursLimit = configObj.optInt("hours_limit", 48);
            int times = configObj.optInt("single_version_show_times_limit", 3);
            if (!TextUtils.isEmpty(title)
                    && !TextUtils.isEmpty(content)
                    && !TextUtils.isEmpty(upgradeBtn)
                    && versionSet > AppUtils.getVersionCode(context)) {
                int showedCnt = 0;
                // Saved as "versionCode,showTimes"
                String saved = PrefsStore.getUpgradeShowRecord(context);
                if (!TextUtils.isEmpty(saved)) {
                    // The stored count only applies to the same target version, and the trailing
                    // comma keeps prefixes apart. With versionSet 57, "57,3" gives a count of 3,
                    // which is blocked when the limit is 3. "570,2" and "56,3" both leave the
                    // count at 0, so each new target version starts again.
                    if (saved.startsWith(versionSet + ",")) {
                        String[] descArr = saved.split(",");
                        if (descArr.length >= 2) {
                            try {
                                // An unreadable count is logged and the prompt is skipped.
                                showedCnt = Integer.valueOf(descArr[1]);
                            } catch (Throwable ex) {
                                Crashlytics.logException(ex);
                                return false;
                            }
                        }
                    }
                    if (showedCnt >= times) {
                        return false;
                    }
                }

                long timeStamp = PrefsStore.getUpgradeShowTime(context);
                long now = System.currentTimeMillis();

                // The hour product is computed as an int and then widened by 1000L. Example: 48
                // hours gives 172,800,000 ms that must have passed since the saved show time.
                if (now - timeStamp > hoursLimit * 60 * 60 * 1000L) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(title);
                    builder.setMessage(content);
                    builder.setPositiveButton(upgradeBtn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppUtils.openMarket(context, context.getPackageName());
                            if (listener != null) {
                                listener.onUpgrade();
                            }
                        }
                    });
                    Dialog upgradeDlg = builder.create();
                    // The show time is saved before showing, and the record is written after it. A
                    // first show for version 57 stores "57,1".
                    PrefsStore.saveUpgradeShowTime(context);
                    upgradeDlg.show();
                    int showTimes = showedCnt + 1;
                    PrefsStore.setUpgradeShowRecord(context, versionSet + "," + showTimes);

                    // Attached after show() but still called on later dismissal. A positive-button
                    // click closes the AlertDialog, so onDismiss follows onUpgrade.
                    upgradeDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (listener != null) {
                                listener.onDismiss();
                            }
                        }
                    });

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true only if the dialog was shown. retry_times_to_show defaults to 4, and any value
     * below 3 turns the dialog off. Otherwise it needs retryTime at or above that value, a
     * promoted app and a user who is not ad-free. Example: with 4 required, retryTime 3 returns
     * false and retryTime 4 shows the dialog.
     */
    public static boolean showRetryAdDialog(final Context context, int retryTime, final AdActionListener listener) {
        final JSONObject adObj = PromoteConfig.getPromoteApp(context);
        JSONObject sdkConfig = RemoteConfig.getJson("home_ad_show_params");
        int needTime = sdkConfig != null ? sdkConfig.optInt("retry_times_to_show", 4) : 4;
        if (needTime < 3) {
            return false;
        }
        if (retryTime < needTime || adObj == null || UserState.isAdFree()) {
            return false;
        }

        try {
            // getString throws if a key is missing, so an incomplete promoted-app object ends up
            // in the catch and nothing is shown. The button label gets "(AD)" added.
            String actionName = adObj.getString("btn_action") + "(AD)";
            final String pkgName = adObj.getString("app_pkg_name");
            final String url = adObj.getString("app_url");
            final boolean useTrack = adObj.optBoolean("use_track_url", true);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.connect_retry_title));
            builder.setMessage(context.getString(R.string.connect_retry_msg));
            builder.setPositiveButton(context.getString(R.string.retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    StatAgent.logEvent(context, "promote_card_click", "retry");
                    if (listener != null) {
                        listener.onRetry();
                    }
                }
            });

            builder.setNegativeButton(actionName, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    StatAgent.logEvent(context, "promote_card_click", "open_app_url");
                    // use_track_url defaults to true, which opens the URL. false opens the app by
                    // package name instead.
                    if (useTrack) {
                        PromoteLauncher.openUrl(context, url);
                    } else {
                        PromoteLauncher.openApp(context, pkgName);
                    }
                    if (listener != null) {
                        listener.onOpenUrl();
                    }
                }
            });

            builder.create().show();
            StatAgent.logEvent(context, "promote_card_show");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
