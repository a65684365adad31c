/*
 * Walks the main screen through its jobs with remote config set by config() before launch(). The
 * stub AdManager reads ad_config and each ad it loads becomes ready only after load_ms, which is
 * why most tests idle(10) before acting. A shown ad is the stub's dialog carrying the placement
 * name, and closeShownAd() is compared to that name. The VpnAgent stub opens a real TCP connection
 * on its own thread and reports back on the main thread. Tests that need its result therefore use
 * waitUntil rather than a fixed idle.
 */
package com.garvira.vpnsystem.indiavpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.allconnected.lib.ad.AdManager;

import com.garvira.vpnsystem.indiavpn.activity.FullNativeAdActivity;
import com.garvira.vpnsystem.indiavpn.activity.VpnMainActivity;
import com.garvira.vpnsystem.indiavpn.core.ConnectFailDialog;
import com.garvira.vpnsystem.indiavpn.util.PrefsStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen's jobs, each started from the launcher and driven as a person would.
 */
public class MainScreenTest extends AppTest {

    @Test
    public void startOpensMainScreen() throws Exception {
        VpnMainActivity activity = launch().get();
        // This collects every visible TextView's text, Buttons included, parent first. The
        // expected list therefore also fixes the order of those views in the layout.
        List<String> shown = shownTexts(activity.getWindow().getDecorView(), new ArrayList<String>());
        System.out.println("Main screen shows: " + shown);
        assertEquals(Arrays.asList("Not connected", "Connect", "India VPN"), shown);
        // The launch alone must log a Firebase event carrying profit_type=ad_show, even though
        // this test sets no ad config.
        assertTrue(logged("FirebaseAnalytics", "profit_type=ad_show"));
    }

    @Test
    public void connectButtonConnectsAndDisconnects() throws Exception {
        VpnMainActivity activity = launch().get();
        connect(activity);
        assertTrue(activity.connectStartTime > 0);
        // IN is the VpnAgent stub's default flag when the vpn.server.flag property is not set.
        assertEquals("IN", activity.connectedServer.flag);
        assertEquals(1, PrefsStore.getConnectedCount(activity));
        TextView status = activity.findViewById(R.id.tv_status);
        assertEquals("Connected to IN", status.getText().toString());
        Button button = activity.findViewById(R.id.btn_connect);
        // A second click disconnects. The stub closes its socket and calls onDisconnected, after
        // which the activity clears connectedServer and the button reads Connect again.
        button.performClick();
        assertFalse(activity.connected);
        assertNull(activity.connectedServer);
        assertEquals("Connect", button.getText().toString());
    }

    @Test
    public void connectionAttemptShowsConnectingAd() throws Exception {
        // With load_ms 10 the connected ad is ready 10 ms after its load starts. The 300 ms after
        // connecting covers any delay the screen adds before showing it.
        config("{ad_config: {load_ms: 10, placements: {connected: {c1: interstitial}}}}");
        VpnMainActivity activity = launch().get();
        idle(10);
        connect(activity);
        idle(300);
        assertEquals("connected", closeShownAd());
    }

    @Test
    public void connectingShowsConnectedTypeAd() throws Exception {
        // server_codes lists IN, which matches the stub server's default flag. The connecting ad
        // is expected with only idle(0) between the click and the check.
        config("{ad_config: {load_ms: 10, placements: {connecting: {c1: interstitial}}},"
                + " connecting_ad_config2: {server_codes: [IN]}}");
        VpnMainActivity activity = launch().get();
        idle(10);
        activity.findViewById(R.id.btn_connect).performClick();
        idle(0);
        assertEquals("connecting", closeShownAd());
    }

    @Test
    public void connectWaitsWhileConnectedAdLoads() throws Exception {
        // A load_ms of 60000 keeps the connected ad loading for the whole test, so with
        // connect_wait_ad_config present the connect is held back waiting for it.
        config("{ad_config: {load_ms: 60000, placements: {connected: {c1: interstitial}}}, connect_wait_ad_config: {}}");
        VpnMainActivity activity = launch().get();
        activity.findViewById(R.id.btn_connect).performClick();
        // 2000 + 1500 + 1000 + 999 = 5499 ms, which is one short of 5500, and the screen must not
        // have connected yet.
        idle(2000 + 1500 + 1000 + 999);
        // The socket connect runs on its own thread and posts its result back. Sleeping before
        // idle(0) lets a connect already under way report in before the assertion.
        Thread.sleep(200);
        idle(0);
        assertFalse(activity.connected);
        // One more millisecond reaches 5500 ms, where the wait must end. waitUntil then allows for
        // the background connect to finish.
        idle(1);
        waitUntil(() -> activity.connected);
    }

    @Test
    public void connectionLoadsNativeBannersAndRefreshesBanner() throws Exception {
        // In vpn_connected, index 0 is connected_cached and index 1 is will_disconnect, because
        // AdManager keeps each placement's ads in a LinkedHashMap filled in the config's key
        // order.
        config("{ad_config: {load_ms: 10, placements: {banner: {b1: standard_native},"
                + " vpn_connected: {connected_cached: standard_native, will_disconnect: standard_native}}}}");
        ActivityController<VpnMainActivity> controller = launch();
        idle(10);
        connect(controller.get());
        // Any 10 ms load started at launch has finished after idle(10), so loading here means
        // connecting started a new banner load.
        assertTrue(loading("banner", 0));
        idle(1000);
        assertTrue(loading("vpn_connected", 0) && loading("vpn_connected", 1));
        idle(10);
        // After backgrounding and returning while connected, the banner reloads at once and
        // connected_cached reloads within 200 ms. will_disconnect reloads only between 200 and
        // 1500 ms, as the next checks show.
        controller.pause().stop().restart().resume();
        assertTrue(loading("banner", 0));
        idle(200);
        assertTrue(loading("vpn_connected", 0) && !loading("vpn_connected", 1));
        idle(1300);
        assertTrue(loading("vpn_connected", 1));
    }

    @Test
    public void connectFailShowsAdThenNotice() throws Exception {
        // With vpnServer closed the stub's socket connect fails, and the failure reaches listeners
        // as onError on the main thread.
        vpnServer.close();
        config("{ad_config: {load_ms: 10, placements: {connect_fail: {f1: interstitial}}}, connect_fail_ad_config: {},"
                + " connect_fail_popup_config: {guide_text: 'Try another server', positive_text: Upgrade, negative_text: Retry}}");
        VpnMainActivity activity = launch().get();
        idle(10);
        activity.findViewById(R.id.btn_connect).performClick();
        // The failure comes from the connect thread, so the test waits for the first dialog (the
        // connect_fail ad) rather than idling for a fixed time.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("connect_fail", closeShownAd());
        // Once the ad is closed, the latest dialog must be the connect-fail notice, and its show
        // count must have been stored once.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ConnectFailDialog);
        assertEquals(1, PrefsStore.getConnectFailPopupShowCount(activity));
    }

    @Test
    public void backWithoutExitAdShowsExitDialog() throws Exception {
        VpnMainActivity activity = launch().get();
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Leave the app?", text(dialog, android.R.id.message));
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The dialog is not cancelable, so it can be left only through its buttons.
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void returnFromBackgroundShowsReturnAdThenConnects() throws Exception {
        config("{ad_config: {load_ms: 10, placements: {return_app: {r1: interstitial}}}}");
        ActivityController<VpnMainActivity> controller = launch();
        idle(10);
        // The stop and restart count as leaving and returning, which must bring up the return_app
        // ad within 1000 ms. Once it is closed the screen connects on its own.
        controller.pause().stop().restart().resume();
        idle(1000);
        assertEquals("return_app", closeShownAd());
        idle(500);
        waitUntil(() -> controller.get().connected);
    }

    @Test
    public void menuAdShowsPromotedAppWhileConnected() throws Exception {
        config("{promote_app: {app_name: Promo, app_url: 'https://promo.example/app'}}");
        VpnMainActivity activity = launch().get();
        connect(activity);
        idle(0);
        View decor = activity.getWindow().getDecorView();
        assertTrue(shownTexts(decor, new ArrayList<String>()).contains("Promo"));
        // findText ignores visibility, but the check just above already found the entry among the
        // shown texts.
        findText(decor, "Promo").performClick();
        // The started intent's data must be the address given in promote_app.
        assertEquals("https://promo.example/app", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void fullNativeAdScreenShowsAdAndToast() throws Exception {
        config("{ad_config: {load_ms: 10, placements: {connecting: {n1: full_native}}},"
                + " connecting_ad_config2: {server_codes: [IN], toast: 'Ad-supported connection'}}");
        VpnMainActivity activity = launch().get();
        idle(10);
        activity.findViewById(R.id.btn_connect).performClick();
        idle(0);
        // Robolectric records a started activity instead of launching it, so the test builds
        // FullNativeAdActivity from the recorded intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        FullNativeAdActivity adScreen = Robolectric.buildActivity(FullNativeAdActivity.class, intent).setup().get();
        assertEquals("Ad-supported connection", ShadowToast.getTextOfLatestToast());
        assertEquals("connecting", closeShownAd());
        // Closing the ad must finish the ad screen.
        assertTrue(adScreen.isFinishing());
    }

    /**
     * The placement must be in ad_config with ads not disabled, because getAds returns null
     * otherwise. The index must also be within that placement's sources.
     */
    private static boolean loading(String placement, int index) {
        return AdManager.getAds(placement).get(index).isLoading();
    }

    /**
     * The walk visits a parent before its children. isShown is false when the view or any ancestor
     * is hidden, so hidden branches add nothing. The method returns the list it was given, now
     * filled.
     */
    private static List<String> shownTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        // Testing instanceof in the loop condition gives a leaf view zero iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shownTexts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }

    /**
     * Returns the first TextView, parent first, whose text equals the given one whether visible or
     * not, or null when none matches.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
