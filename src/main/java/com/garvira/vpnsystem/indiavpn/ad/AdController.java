/*
 * Decides when and where ads appear around VPN connection events and lifecycle changes of the main
 * VPN screen. The constructor either sets up the ad library or disables it for VIP users, then
 * registers the object as a lifecycle observer. Lifecycle callbacks track the paused and destroyed
 * state, and VPN state callbacks from the agent set the switching flag and start connected or
 * connecting ad work. Requests to show ads are posted as messages to a main-looper handler. The
 * handler builds ads by placement, shows them or opens a full-screen native ad activity, and later
 * finishes the activity or dismisses a progress dialog. The static last-shown time and interval
 * are shared by every instance and gate most ad paths.
 */
package com.garvira.vpnsystem.indiavpn.ad;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import co.allconnected.lib.VpnAgent;
import co.allconnected.lib.VpnStateListener;
import co.allconnected.lib.ad.AdManager;
import co.allconnected.lib.ad.AdShow;
import co.allconnected.lib.ad.BannerAdAgent;
import co.allconnected.lib.ad.base.BaseAd;
import co.allconnected.lib.ad.base.SimpleAdListener;
import co.allconnected.lib.ad.interstitial.NativeInterstitialAd;
import co.allconnected.lib.ad.nativead.FullScreenNativeAd;
import co.allconnected.lib.ad.nativead.NativeAd;
import co.allconnected.lib.ad.nativead.StandardNativeAd;
import co.allconnected.lib.model.VpnServer;
import co.allconnected.lib.stat.StatAgent;
import co.allconnected.lib.stat.config.RemoteConfig;
import co.allconnected.lib.stat.util.CountryUtil;
import co.allconnected.lib.vip.VipUtil;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.garvira.vpnsystem.indiavpn.R;
import com.garvira.vpnsystem.indiavpn.activity.FullNativeAdActivity;
import com.garvira.vpnsystem.indiavpn.activity.VpnMainActivity;
import com.garvira.vpnsystem.indiavpn.application.AppContext;
import com.garvira.vpnsystem.indiavpn.util.ConfigLoader;
import com.garvira.vpnsystem.indiavpn.util.PrefsStore;
import com.garvira.vpnsystem.indiavpn.util.ToastUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Kept alive by the activity lifecycle and by the VPN agent listener list; onDestroy undoes both
 * registrations.
 */
public class AdController implements LifecycleObserver, VpnStateListener {
    private ProgressDialog progressDialog;
    /**
     * Set in onDestroy so that showLoadingDialog no longer shows a dialog.
     */
    private boolean destroyed;
    /**
     * Starts true so nothing shows before the first ON_RESUME; the MSG_UI handler and the
     * connect-fail paths check it.
     */
    private boolean paused = true;
    private VpnAgent vpnAgent;
    private BannerAdAgent bannerAdAgent;
    private boolean bannerEnabled;
    private VpnMainActivity activity;
    /**
     * Once true, connect-fail, connecting and return-app ads are skipped until the next onResume
     * clears it. It is set when an ad fails, a full-screen native ad opens, the menu ad is clicked
     * or suppressAd is called.
     */
    private boolean adHandled = false;
    /**
     * True from onPreConnect or onConnecting until a prepare, connect, disconnect or error
     * callback; while true, a queued connecting-type UI message shows nothing.
     */
    private boolean serverSwitching = false;
    /**
     * Static, so a sec_interval read in tryShowConnectedAd changes the gap for every instance; the
     * default is 60 000 ms.
     */
    private static long adIntervalMs = 60 * 1000L;
    /**
     * Static and 0 until the handler shows a connected-type ad; the checks treat 0 as no ad shown
     * yet.
     */
    private static long lastAdShownTime;
    /**
     * Counts the waits returned by getConnectDelay; onConnecting resets it to 0.
     */
    private int retryCount = 0;
    /**
     * Set when a connect-fail ad closes while paused, so the notice dialog waits for the next
     * onResume.
     */
    private boolean pendingResume = false;

    /**
     * Ads are initialised only for non-VIP users. VIP users get ads disabled globally and a
     * profit_type analytics property of premium_plan instead of ad_show.
     */
    @SuppressLint("MissingPermission")
    public AdController(VpnMainActivity activity, String placement) {
        this.activity = activity;
        vpnAgent = VpnAgent.getInstance(activity);
        bannerEnabled = activity.getResources().getBoolean(R.bool.banner_ad_offline_enable);

        boolean isVipUser = VipUtil.isVipUser();
        if (!isVipUser) {
            AdManager.init(activity);
            FirebaseAnalytics.getInstance(activity).setUserProperty("profit_type", "ad_show");
        } else {
            AdManager.disableAds();
            FirebaseAnalytics.getInstance(activity).setUserProperty("profit_type", "premium_plan");
        }

        // Lifecycle observers are added on the main thread, so from another thread the
        // registration is posted to the UI thread and happens later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            activity.getLifecycle().addObserver(this);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.getLifecycle().addObserver(AdController.this);
                }
            });
        }
    }

    /**
     * Gate for the exit ad. A listed country in the show_ad_config remote JSON can pass early:
     * with show_without_limit it always passes, otherwise it passes when the stored last-shown
     * time is older than show_interval_secs (default 30). Failing that, the general rule needs 30
     * s since the stored time, a connected VPN and the static interval elapsed.
     */
    private boolean shouldShowAd() {
        if (VipUtil.isVipUser()) {
            return false;
        }

        JSONObject object = RemoteConfig.getJson("show_ad_config");
        // Time since the stored last shown ad, which is separate from the in-memory static
        // lastAdShownTime checked below.
        long intervalMs = System.currentTimeMillis() - PrefsStore.getLastAdShownTime(activity);
        if (object != null) {
            JSONArray array = object.optJSONArray("countries");
            if (array != null) {
                String countryCode = CountryUtil.getCountryCode(activity);
                for (int i = 0; i < array.length(); i++) {
                    String code = array.optString(i);
                    // Country codes match case-insensitively and empty entries are skipped.
                    // Example: with show_interval_secs 20 and 25 000 ms since the last ad, 25 000
                    // > 20 000, so the method returns true; at 15 000 ms the loop continues and
                    // the general rule decides.
                    if (!TextUtils.isEmpty(code) && code.equalsIgnoreCase(countryCode)) {
                        boolean noLimit = object.optBoolean("show_without_limit", false);
                        if (noLimit) {
                            return true;
                        } else {
                            int intervalSecs = object.optInt("show_interval_secs", 30);
                            if (intervalMs > intervalSecs * 1000) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        // Example for the fallback: 40 s since the stored ad, a connected VPN and lastAdShownTime
        // 0 returns true. The same state with a connected ad shown 20 s ago and a 60 s interval
        // returns false.
        return intervalMs > 30 * 1000L &&
                vpnAgent.isConnected() &&
                (lastAdShownTime == 0 || System.currentTimeMillis() - lastAdShownTime > adIntervalMs);
    }

    /**
     * Registers for VPN callbacks. The banner agent is created only for non-VIP users, and only
     * when the VPN is disconnected or the offline banner flag is off.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        destroyed = false;
        vpnAgent.addListener(this);
        boolean isVipUser = VipUtil.isVipUser();

        if (!isVipUser && (!vpnAgent.isConnected() || !bannerEnabled)) {
            bannerAdAgent = new BannerAdAgent(activity);
        }
    }

    /**
     * Undoes both registrations made at creation and dismisses a showing progress dialog; a
     * dismiss failure is logged, not rethrown.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        destroyed = true;
        vpnAgent.removeListener(this);
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        activity.getLifecycle().removeObserver(this);
    }

    /**
     * Marks the screen as not in front; handler messages and the connect-fail path check paused
     * before showing anything.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        paused = true;
        pendingResume = false;
    }

    /**
     * Each resume clears adHandled, so ad suppression lasts for one foreground period. It also
     * shows a notice dialog that was deferred because a connect-fail ad closed while paused.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        paused = false;
        adHandled = false;

        if (pendingResume) {
            pendingResume = false;
            activity.showNoticeDialog();
        }
    }

    /**
     * When starting while already connected, queues two vpn_connected load requests: source
     * connected_cached after 200 ms and source will_disconnect after 1500 ms. The handler uses the
     * message string as the source list.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        if (!VipUtil.isVipUser() && vpnAgent.isConnected()) {
            Message message = Message.obtain();
            message.obj = "connected_cached";
            message.what = MSG_SHOW_NATIVE_BANNER;
            messageHandler.sendMessageDelayed(message, 200L);

            Message willDisconnectMsg = Message.obtain();
            willDisconnectMsg.obj = "will_disconnect";
            willDisconnectMsg.what = MSG_SHOW_NATIVE_BANNER;
            messageHandler.sendMessageDelayed(willDisconnectMsg, 1500L);
        }
    }

    /**
     * Forwards every stop of the activity to the application object.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        ((AppContext) activity.getApplication()).onActivityStop(activity);
    }

    /**
     * Shows the connect-fail ad only when the screen is resumed, no ad was handled this resume,
     * and the static interval since the last connected ad has passed. Config chooses between the
     * ad and, failing that, the notice dialog; the message is sent at once, not delayed.
     */
    public void showConnectFailAd() {
        if (!adHandled && !paused && (lastAdShownTime == 0 || System.currentTimeMillis() - lastAdShownTime > adIntervalMs)) {
            if (ConfigLoader.shouldShowConnectFailAd(activity)) {
                Message message = Message.obtain();
                message.arg1 = MSG_CONNECT_FAIL_UI_TYPE;
                message.what = MSG_UI;
                messageHandler.sendMessage(message);
            } else if (ConfigLoader.shouldShowNotice(activity)) {
                activity.showNoticeDialog();
            }
        }
    }

    /**
     * Blocks the ad paths that check adHandled until the next onResume.
     */
    public void suppressAd() {
        adHandled = true;
    }

    /**
     * Posts a connecting-type UI message after 300 ms; the handler drops it if by then the screen
     * is paused or a server switch is under way.
     */
    public void scheduleConnectingAd() {
        if (!adHandled && (lastAdShownTime == 0 || System.currentTimeMillis() - lastAdShownTime > adIntervalMs)) {
            Message message = Message.obtain();
            message.arg1 = MSG_CONNECTING_UI_TYPE;
            message.what = MSG_UI;
            messageHandler.sendMessageDelayed(message, 300L);
        }
    }

    /**
     * Returns true only when a non-native exit ad was shown. After the show, MSG_EXIT_DELAY
     * finishes the activity after 2 s, and again after 1.5 s behind a hold-on dialog once the ad
     * closes. It is removed if the ad fails to show.
     */
    public boolean showExitAd() {
        if (!shouldShowAd()) {
            return false;
        }

        boolean success = false;
        // The connected server's flag is passed to the ad builder; it is null when not connected.
        final String flag = vpnAgent.isConnected() && vpnAgent.getConnectedServer() != null ? vpnAgent.getConnectedServer().flag : null;
        AdShow.Builder builder = new AdShow.Builder(activity);
        builder.setFlag(flag);
        builder.setPlacements("connected_cached", "app_exit");
        final BaseAd ad = builder.build().getAd();

        // Native ads are excluded here, so a native-only result returns false and no exit message
        // is queued.
        if (ad != null && !(ad instanceof NativeAd)) {
            ad.setAdListener(new SimpleAdListener() {
                @Override
                public void onAdShowFailed() {
                    super.onAdShowFailed();
                    // Removes every pending finish message so the app stays open after a failed
                    // show.
                    messageHandler.removeMessages(MSG_EXIT_DELAY);
                    adHandled = true;
                    ((AppContext) activity.getApplication()).setAdClosed(false);
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    ((AppContext) activity.getApplication()).setAdClosed(true);
                    // If the dialog could not be shown (already showing or destroyed), the
                    // activity finishes at once instead of after 1.5 s.
                    if (showLoadingDialog(activity.getString(R.string.hold_on_tips))) {
                        messageHandler.sendEmptyMessageDelayed(MSG_EXIT_DELAY, 1500);
                    } else {
                        messageHandler.sendEmptyMessage(MSG_EXIT_DELAY);
                    }
                    PrefsStore.markAdShown(activity);
                }
            });
            ad.show();
            // Queued independently of the listener, so the activity finishes after 2 s unless
            // onAdShowFailed removes this message first.
            messageHandler.sendEmptyMessageDelayed(MSG_EXIT_DELAY, 2000L);
            success = true;
        }
        return success;
    }

    /**
     * Values for Message.arg1 that select the placement inside an MSG_UI message.
     */
    private static final int MSG_CONNECTING_UI_TYPE = 100;
    private static final int MSG_CONNECT_FAIL_UI_TYPE = 101;
    private static final int MSG_CONNECTED_UI_TYPE = 102;

    /**
     * Values for Message.what, dispatched by messageHandler on the main looper.
     */
    private static final int MSG_UI = 1000;
    private static final int MSG_EXIT_DELAY = 1001;
    private static final int MSG_DISMISS_PROGRESS = 1002;
    private static final int MSG_DELAY_BACK_TO_FG_STATS = 1003;
    private static final int MSG_SHOW_NATIVE_BANNER = 1004;

    /**
     * Bound to the main looper, so ads, dialogs and activity starts happen on the UI thread
     * whatever thread posted the message.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // VIP status is checked again at delivery, so a message queued before the user
                // became VIP shows nothing.
                case MSG_UI:
                    if (VipUtil.isVipUser()) {
                        return;
                    }
                    String flag = vpnAgent.isConnected() && vpnAgent.getConnectedServer() != null ? vpnAgent.getConnectedServer().flag : null;
                    BaseAd uiAd;
                    // Placement by type: the connected type uses connecting, connect-fail uses
                    // connect_fail, and the remaining connecting type uses connected_cached then
                    // connected.
                    if (msg.arg1 == MSG_CONNECTED_UI_TYPE) {
                        AdShow.Builder builder = new AdShow.Builder(activity);
                        builder.setFlag(flag);
                        builder.setPlacements("connecting");
                        uiAd = builder.build().getAd();
                    } else if (msg.arg1 == MSG_CONNECT_FAIL_UI_TYPE) {
                        AdShow.Builder builder = new AdShow.Builder(activity);
                        builder.setFlag(flag);
                        builder.setPlacements("connect_fail");
                        uiAd = builder.build().getAd();
                    } else {
                        AdShow.Builder builder = new AdShow.Builder(activity);
                        builder.setFlag(flag);
                        builder.setPlacements("connected_cached", "connected");
                        uiAd = builder.build().getAd();
                    }
                    // An ad shows only if one is available and the screen is resumed; a
                    // connecting-type message is also dropped while serverSwitching is true.
                    if (uiAd != null && !paused && (msg.arg1 != MSG_CONNECTING_UI_TYPE || !serverSwitching)) {
                        // Only the connected type updates the static last-shown time. That time
                        // then gates the connect-fail, connecting and connected ad paths for
                        // adIntervalMs.
                        if (msg.arg1 == MSG_CONNECTED_UI_TYPE) {
                            lastAdShownTime = System.currentTimeMillis();
                        }

                        // Full-screen and standard native ads render in their own activity, which
                        // receives the placement name and optional toast text; other ads show in
                        // place with a listener.
                        if (uiAd instanceof FullScreenNativeAd || uiAd instanceof StandardNativeAd) {
                            adHandled = true;
                            Intent intent = new Intent(activity, FullNativeAdActivity.class);
                            intent.putExtra("placement_name", uiAd.getPlacementName());
                            Object obj = msg.obj;
                            if (obj instanceof String) {
                                intent.putExtra("toast", (String) obj);
                            }
                            activity.startActivity(intent);
                        } else {
                            // Copied out of the message because the listener runs later, after the
                            // handler has returned.
                            final boolean hasConnectFail = msg.arg1 == MSG_CONNECT_FAIL_UI_TYPE;
                            Object obj = msg.obj;
                            final String toast = obj instanceof String ? (String) obj : null;
                            uiAd.setAdListener(new SimpleAdListener() {
                                @Override
                                public void onAdShowFailed() {
                                    super.onAdShowFailed();
                                    adHandled = true;
                                    ((AppContext) activity.getApplication()).setAdClosed(false);
                                    if (!TextUtils.isEmpty(toast)) {
                                        ToastUtil.show(activity, toast);
                                    }
                                }

                                @Override
                                public void onAdClosed() {
                                    super.onAdClosed();
                                    ((AppContext) activity.getApplication()).setLastAdClosedTime(System.currentTimeMillis());
                                    ((AppContext) activity.getApplication()).setAdClosed(true);
                                    PrefsStore.markAdShown(activity);
                                    // After a connect-fail ad closes, shows the notice, deferred
                                    // through pendingResume if paused. When the notice is not due,
                                    // it increments the stored connect-fail count instead.
                                    if (hasConnectFail) {
                                        if (ConfigLoader.shouldShowNotice(activity)) {
                                            if (paused) {
                                                pendingResume = true;
                                            } else {
                                                activity.showNoticeDialog();
                                            }
                                        } else {
                                            int preConnectFailCount = PrefsStore.getConnectFailCount(activity);
                                            PrefsStore.setConnectFailCount(activity, ++preConnectFailCount);
                                        }
                                    }
                                }
                            });
                            uiAd.show();
                        }
                    } else if (msg.arg1 == MSG_CONNECT_FAIL_UI_TYPE) {
                        if (!paused && ConfigLoader.shouldShowNotice(activity)) {
                            activity.showNoticeDialog();
                        }
                    }
                    break;

                // Finishes the activity for the exit-ad path.
                case MSG_EXIT_DELAY:
                    activity.finish();
                    break;

                // Closes the loading dialog about 1 s after showReturnAppAd opened it; exceptions
                // from dismiss are ignored.
                case MSG_DISMISS_PROGRESS:
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception ignored) {
                    }
                    break;

                // Preloads the back_to_foreground placement 1.5 s after a return to the app,
                // tagged with the server flag when connected.
                case MSG_DELAY_BACK_TO_FG_STATS:
                    String flag2 = vpnAgent.isConnected() && vpnAgent.getConnectedServer() != null ? vpnAgent.getConnectedServer().flag : null;
                    AdManager.LoadRequest backRequest = new AdManager.LoadRequest(activity);
                    backRequest.setFlag(flag2);
                    backRequest.setPlacement("back_to_foreground");
                    backRequest.build().load();
                    break;

                // Loads vpn_connected ads. A String obj limits the load to that one source, while
                // the message without obj from onConnected loads with the default sources. This
                // path reads the flag without checking isConnected.
                case MSG_SHOW_NATIVE_BANNER:
                    String flag3 = vpnAgent.getConnectedServer() != null ? vpnAgent.getConnectedServer().flag : null;
                    Object obj = msg.obj;
                    if (obj instanceof String) {
                        String from = (String) obj;
                        AdManager.LoadRequest request = new AdManager.LoadRequest(activity);
                        request.setFlag(flag3);
                        request.setPlacement("vpn_connected");
                        request.setSources(new String[]{from});
                        request.build().load();
                    } else {
                        AdManager.LoadRequest request = new AdManager.LoadRequest(activity);
                        request.setFlag(flag3);
                        request.setPlacement("vpn_connected");
                        request.build().load();
                    }
                    break;
            }
        }
    };

    /**
     * Decides, when connecting to a server, whether to queue a connected-type UI message, using
     * the connecting_ad_config2 remote JSON. Nothing happens for VIP users, a null server or a
     * missing config.
     */
    private void tryShowConnectedAd(VpnServer server) {
        if (VipUtil.isVipUser() || server == null) {
            return;
        }
        JSONObject object = RemoteConfig.getJson("connecting_ad_config2");
        if (object != null) {
            int connectedTimes = object.optInt("connected_times");
            int preConnectedCount = PrefsStore.getConnectedCount(activity);
            // Users below the connected_times threshold see no ad; a missing key gives 0, so
            // nobody is held back.
            if (preConnectedCount < connectedTimes) {
                return;
            }
            boolean inLocalCountry = false;
            String countryCode = CountryUtil.getCountryCode(activity);
            JSONArray array = object.optJSONArray("local_codes");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    if (TextUtils.equals(countryCode, array.optString(i))) {
                        inLocalCountry = true;
                        break;
                    }
                }
            }
            // Qualifies if the device country is in local_codes or, failing that, the target
            // server flag is in server_codes.
            boolean qualifies = inLocalCountry;
            if (!inLocalCountry) {
                JSONArray serverTags = object.optJSONArray("server_codes");
                if (serverTags != null) {
                    for (int i = 0; i < serverTags.length(); i++) {
                        if (TextUtils.equals(server.flag, serverTags.optString(i))) {
                            qualifies = true;
                            break;
                        }
                    }
                }
            }

            // Overwrites the shared interval for all later checks, even when this call then
            // returns early. Example: sec_interval 90 sets 90 000 ms; with an ad shown 60 s ago
            // the call returns, and at 100 s it proceeds.
            adIntervalMs = object.optInt("sec_interval", 60) * 1000L;
            if (!qualifies || System.currentTimeMillis() - lastAdShownTime < adIntervalMs) {
                return;
            }

            String toast = object.optString("toast");
            Message message = Message.obtain();
            message.arg1 = MSG_CONNECTED_UI_TYPE;
            message.what = MSG_UI;
            // The optional toast travels in obj and is shown by the ad activity or when the ad
            // fails to show.
            if (!TextUtils.isEmpty(toast)) {
                message.obj = toast;
            }
            messageHandler.sendMessage(message);
        }
    }

    /**
     * The menu ad appears only while connected, and only if the config setup succeeds; otherwise
     * the item is hidden. A menu without the item is left unchanged.
     */
    public void updateMenuAd(Menu menu) {
        MenuItem menuAdItem = menu.findItem(R.id.bottom_banner_ad_container);
        if (menuAdItem == null) {
            return;
        }
        boolean visible = false;
        if (vpnAgent.isConnected()) {
            visible = ConfigLoader.setupMenuAd(activity, menuAdItem, menuClickListener);
        }
        if (!visible) {
            menuAdItem.setVisible(false);
        }
    }

    public void refreshBanner() {
        if (bannerAdAgent != null) {
            bannerAdAgent.refresh();
        }
    }

    /**
     * A menu ad click suppresses other ads until the next resume and logs an event before opening
     * the ad.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            adHandled = true;
            StatAgent.logEvent(activity, "menu_ad_click");
            ConfigLoader.openMenuAd(activity);
        }
    };

    /**
     * Listener for non-native return-app ads. A close records the time in the application object,
     * which showReturnAppAd reads for its 30 s gap, and then asks the activity to schedule an auto
     * connect.
     */
    private SimpleAdListener adListener = new SimpleAdListener() {
        @Override
        public void onAdShowFailed() {
            super.onAdShowFailed();
            adHandled = true;
            ((AppContext) activity.getApplication()).setAdClosed(false);
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            ((AppContext) activity.getApplication()).setLastAdClosedTime(System.currentTimeMillis());
            ((AppContext) activity.getApplication()).setAdClosed(true);
            PrefsStore.markAdShown(activity);
            activity.scheduleAutoConnect();
        }
    };

    /**
     * Returns true when a return-app ad is scheduled. That needs 30 s since the last ad close
     * recorded by the application and no handled ad this resume; a back_to_foreground preload is
     * queued for non-VIP users either way. It returns false when no ad exists or the native type
     * is unsupported, and the opposite of skipLimit when the gate itself fails.
     */
    public boolean showReturnAppAd(boolean skipLimit) {
        // This local shadows the static field, so the gap counts from the last ad close rather
        // than the last connected ad.
        long lastAdShownTime = ((AppContext) activity.getApplication()).getLastAdClosedTime();
        if (System.currentTimeMillis() - lastAdShownTime >= 30 * 1000L && !adHandled) {
            final String flag = vpnAgent.isConnected() && vpnAgent.getConnectedServer() != null ? vpnAgent.getConnectedServer().flag : null;
            AdShow.Builder builder = new AdShow.Builder(activity);
            builder.setFlag(flag);
            builder.setPlacements("return_app");
            final BaseAd ad = builder.build().getAd();
            if (!VipUtil.isVipUser()) {
                messageHandler.sendEmptyMessageDelayed(MSG_DELAY_BACK_TO_FG_STATS, 1500);
            }

            if (ad == null || VipUtil.isVipUser()) {
                return false;
            }

            // Native ads other than native interstitials go through the full-screen activity only
            // if they are full-screen or standard native; other native kinds return false.
            if (ad instanceof NativeAd && !(ad instanceof NativeInterstitialAd)) {
                if (ad instanceof FullScreenNativeAd || ad instanceof StandardNativeAd) {
                    if (showLoadingDialog(activity.getString(R.string.loading_ad))) {
                        messageHandler.sendEmptyMessageDelayed(MSG_DISMISS_PROGRESS, 1000);
                    }
                    // Both branches wait 1 s behind a loading dialog, which MSG_DISMISS_PROGRESS
                    // closes at the same moment; the activity result uses request code 103.
                    messageHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Intent intent = new Intent(activity, FullNativeAdActivity.class);
                                intent.putExtra("placement_name", "return_app");
                                activity.startActivityForResult(intent, 103);
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                            }
                        }
                    }, 1000L);
                } else {
                    return false;
                }
            } else {
                // These ads reuse adListener, so closing one also triggers an auto connect.
                ad.setAdListener(adListener);
                if (showLoadingDialog(activity.getString(R.string.loading_ad))) {
                    messageHandler.sendEmptyMessageDelayed(MSG_DISMISS_PROGRESS, 1000);
                }
                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ad.show();
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    }
                }, 1000L);
            }
            return true;
        }

        if (!VipUtil.isVipUser()) {
            messageHandler.sendEmptyMessageDelayed(MSG_DELAY_BACK_TO_FG_STATS, 1500);
        }
        return !skipLimit;
    }

    /**
     * Reuses one non-cancelable dialog and updates its message on each call. Returns true only if
     * this call made it visible; it returns false when destroyed, already showing, or when show
     * throws.
     */
    private boolean showLoadingDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }

        progressDialog.setMessage(message);
        try {
            if (!destroyed && !progressDialog.isShowing()) {
                progressDialog.show();
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    @Override
    public void onPrepared() {

    }

    /**
     * Preparing a connection ends the switching phase, which lets connecting-type messages show
     * again.
     */
    @Override
    public void onPrepare(Intent preparedIntent) {
        serverSwitching = false;
    }

    @Override
    public boolean interceptConnect(VpnServer server) {
        return false;
    }

    /**
     * Refreshes the options menu so updateMenuAd hides the menu ad after the disconnect.
     */
    @Override
    public void onDisconnected(VpnServer server) {
        serverSwitching = false;
        activity.invalidateOptionsMenu();
        activity.connected = false;
    }

    @Override
    public void onError(int state, String message) {
        serverSwitching = false;
        activity.connected = false;
    }

    @Override
    public boolean interceptError(int state, String message) {
        return false;
    }

    /**
     * Marks the activity connected and refreshes the menu so the menu ad can appear.
     */
    @Override
    public void onConnected(VpnServer server) {
        activity.connected = true;
        serverSwitching = false;
        activity.invalidateOptionsMenu();
        if (!VipUtil.isVipUser()) {
            // Queues a vpn_connected load without obj after 1 s.
            messageHandler.sendEmptyMessageDelayed(MSG_SHOW_NATIVE_BANNER, 1000L);
        }

        // The banner agent exists only if the VPN was disconnected or the banner was disabled at
        // creation.
        if (bannerAdAgent != null && bannerEnabled) {
            bannerAdAgent.refresh();
        }
    }

    /**
     * Marks a switch in progress, so any queued connecting-type message shows nothing until a
     * later callback clears the flag.
     */
    @Override
    public void onPreConnect() {
        serverSwitching = true;
        activity.connected = false;
    }

    /**
     * Each new connect attempt resets the wait counter used by getConnectDelay and checks whether
     * a connected ad should be queued.
     */
    @Override
    public void onConnecting(VpnServer server) {
        serverSwitching = true;
        activity.connected = false;
        retryCount = 0;
        tryShowConnectedAd(server);
    }

    // Waits for a connected ad that is still loading, with a shorter wait on each retry.
    @Override
    public long getConnectDelay(VpnServer server) {
        // Only non-VIP users connecting to an ipsec server can be delayed.
        if (VipUtil.isVipUser()
                || server == null
                || !TextUtils.equals(server.protocol, "ipsec")) {
            return 0;
        }
        if (lastAdShownTime > 0) {
            return 0;
        }
        if (System.currentTimeMillis() - lastAdShownTime < adIntervalMs) {
            return 0;
        }
        // No wait when a connected ad is already ready to show.
        if (AdShow.isAdReady("connected_cached", "connected")) {
            return 0;
        }
        // The first attempt waits only if a stored flag or the config asks for it; once retryCount
        // is above 0 this check is skipped.
        if (retryCount <= 0
                && !PrefsStore.hasConnectWaitFlag(activity)
                && !ConfigLoader.shouldWaitConnectAd(activity)
                && !PrefsStore.hasAdWaitFlag(activity)) {
            return 0;
        }
        // No wait once the connection started more than 10 s ago, which caps the total delay.
        if (System.currentTimeMillis() - activity.connectStartTime > 10 * 1000L) {
            return 0;
        }
        // Waits only if an ad for the connected placement is still loading.
        boolean hasConnectedAd = false;
        List<BaseAd> connectedAds = AdManager.getAds("connected");
        if (connectedAds != null) {
            for (BaseAd ad : connectedAds) {
                if (ad.isLoading()) {
                    hasConnectedAd = true;
                    break;
                }
            }
        }
        if (!hasConnectedAd) {
            return 0;
        }

        // Delays go 2000, 1500, 1000 and 1000 ms, then 0, so at most 5.5 s across four calls.
        if (retryCount == 0) {
            retryCount++;
            return 2000L;
        } else if (retryCount == 1) {
            retryCount++;
            return 1500L;
        } else if (retryCount == 2 || retryCount == 3) {
            retryCount++;
            return 1000L;
        }
        return 0;
    }
}
