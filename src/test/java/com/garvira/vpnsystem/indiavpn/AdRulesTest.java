/*
 * Pins down the ad rules of AdController by driving a controller built on the launched main
 * screen, switching remote config mid-test and advancing the main looper. Results come back
 * through AppTest's helpers: closeShownAd tells which placement appeared, PrefsStore shows the
 * counts, and ShadowDialog shows the connect-fail notice. AppTest resets the controller's static
 * timers before each test.
 */
package com.garvira.vpnsystem.indiavpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.allconnected.lib.ad.AdManager;
import co.allconnected.lib.model.VpnServer;
import co.allconnected.lib.vip.VipUtil;

import com.garvira.vpnsystem.indiavpn.activity.VpnMainActivity;
import com.garvira.vpnsystem.indiavpn.ad.AdController;
import com.garvira.vpnsystem.indiavpn.application.AppContext;
import com.garvira.vpnsystem.indiavpn.core.ConnectFailDialog;
import com.garvira.vpnsystem.indiavpn.util.PrefsStore;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The rules behind AdController's placements, on a controller of the running main screen.
 */
public class AdRulesTest extends AppTest {

    @Test
    public void vipUserGetsNoAds() throws Exception {
        // Even with a banner placement configured, a VIP launch must log the premium profit type
        // and leave the banner placement without ads.
        config("{ad_config: {load_ms: 0, placements: {banner: {b1: standard_native}}}}");
        VipUtil.setVipUser(true);
        launch();
        assertTrue(logged("FirebaseAnalytics", "profit_type=premium_plan"));
        assertNull(AdManager.getAds("banner"));
    }

    @Test
    public void connectDelayShortensEachRetryForIpsecOnly() throws Exception {
        // connect_wait_ad_config is present but empty, which ConfigLoader treats as waiting from
        // the first connection.
        config("{ad_config: {load_ms: 60000, placements: {connected: {c1: interstitial}}}, connect_wait_ad_config: {}}");
        VpnMainActivity activity = launch().get();
        AdController ads = new AdController(activity, "test");
        activity.connectStartTime = System.currentTimeMillis();
        VpnServer ipsec = server("IN", "ipsec");
        long[] waits = new long[5];
        // Repeated calls for the same ipsec server with no connect in between step the wait down:
        // 2000, 1500, 1000, 1000, then 0 on the fifth.
        for (int i = 0; i < waits.length; i++) {
            waits[i] = ads.getConnectDelay(ipsec);
        }
        assertArrayEquals(new long[]{2000, 1500, 1000, 1000, 0}, waits);
        // onConnecting restarts the sequence: an openvpn server gets no wait, and the next ipsec
        // call starts again at 2000.
        ads.onConnecting(ipsec);
        assertEquals(0, ads.getConnectDelay(server("IN", "openvpn")));
        assertEquals(2000, ads.getConnectDelay(ipsec));
        ads.onConnecting(ipsec);
        // After another restart, moving the start time 11 seconds back makes even the first ipsec
        // wait 0.
        activity.connectStartTime -= 11 * 1000L;
        assertEquals(0, ads.getConnectDelay(ipsec));
    }

    @Test
    public void connectedAdNeedsConnectedTimesAndCountryOrServerCode() throws Exception {
        VpnMainActivity activity = launch().get();
        String ad = "ad_config: {load_ms: 0, placements: {connecting: {c1: interstitial, c2: interstitial}}}";
        // An ad needs at least 1 stored connection and either the device country in local_codes or
        // the server flag in server_codes; sec_interval 0 leaves no gap between shows.
        config("{" + ad + ", connecting_ad_config2: {connected_times: 1, local_codes: [FR], server_codes: [DE], sec_interval: 0}}");
        AdController ads = new AdController(activity, "test");
        idle(0);
        ads.onConnecting(server("DE", "ipsec"));
        idle(0);
        // Fails on the count: DE matches server_codes, but no connection is stored yet.
        assertNull(closeShownAd());
        PrefsStore.setConnectedCount(activity, 1);
        ads.onConnecting(server("IN", "ipsec"));
        idle(0);
        // Fails on country: one connection is stored now, but IN is in neither list and the device
        // is not FR.
        assertNull(closeShownAd());
        ads.onConnecting(server("DE", "ipsec"));
        idle(0);
        // Both conditions hold, so the connecting placement shows and is closed.
        assertEquals("connecting", closeShownAd());
        // The device's country (US here) in local_codes allows any server, but not within sec_interval.
        config("{" + ad + ", connecting_ad_config2: {local_codes: [US], sec_interval: 90}}");
        ads.onConnecting(server("IN", "ipsec"));
        idle(0);
        // A show has just happened, so a 90-second interval blocks this one even though the
        // country matches.
        assertNull(closeShownAd());
        // Lets the clock move past the previous show before retrying with no interval.
        Thread.sleep(5);
        config("{" + ad + ", connecting_ad_config2: {local_codes: [US], sec_interval: 0}}");
        ads.onConnecting(server("IN", "ipsec"));
        idle(0);
        assertEquals("connecting", closeShownAd());
    }

    @Test
    public void connectFailNoticeWaitsForResumeOrCountsWithoutNotice() throws Exception {
        String ad = "ad_config: {load_ms: 0, placements: {connect_fail: {f1: interstitial, f2: interstitial}}}";
        String popup = "connect_fail_popup_config: {guide_text: G, positive_text: U, negative_text: R}";
        // Both the ad and the popup are configured, so the notice is expected after the ad.
        config("{" + ad + ", connect_fail_ad_config: {}, " + popup + "}");
        ActivityController<VpnMainActivity> controller = launch();
        AdController ads = new AdController(controller.get(), "test");
        idle(0);
        ads.showConnectFailAd();
        idle(0);
        // The screen pauses while the ad is on top; the notice must not appear over the paused
        // screen and waits for the resume instead.
        controller.pause();
        assertEquals("connect_fail", closeShownAd());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ConnectFailDialog);
        // Resuming brings up the deferred notice.
        controller.resume();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ConnectFailDialog);
        ShadowDialog.getLatestDialog().dismiss();

        // Without a popup config the ad still shows, and the failure is counted once in prefs.
        config("{" + ad + ", connect_fail_ad_config: {}}");
        ads.showConnectFailAd();
        idle(0);
        assertEquals("connect_fail", closeShownAd());
        assertEquals(1, PrefsStore.getConnectFailCount(controller.get()));

        // With only the popup config, the notice appears at once, with no looper step.
        config("{" + popup + "}");
        ads.showConnectFailAd();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ConnectFailDialog);
    }

    @Test
    public void exitAdForListedCountryClosesScreen() throws Exception {
        // Only FR is listed and the device reads as US, so the exit ad is refused.
        config("{ad_config: {load_ms: 0, placements: {app_exit: {e1: interstitial}}},"
                + " show_ad_config: {countries: [FR], show_without_limit: true}}");
        VpnMainActivity activity = launch().get();
        AdController ads = new AdController(activity, "test");
        idle(0);
        assertFalse(ads.showExitAd());
        config("{ad_config: {load_ms: 0, placements: {app_exit: {e1: interstitial}}},"
                + " show_ad_config: {countries: [US], show_without_limit: true}}");
        // US is listed, yet a VIP user still gets no exit ad.
        VipUtil.setVipUser(true);
        assertFalse(ads.showExitAd());
        VipUtil.setVipUser(false);
        // A shown exit ad returns true, so onBackPressed skips the exit dialog.
        assertTrue(ads.showExitAd());
        assertEquals("app_exit", closeShownAd());
        // The finish is posted for later: it has not happened right after the close, but it has
        // once 1500 ms of main-looper time pass.
        assertFalse(activity.isFinishing());
        idle(1500);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void returnAdKeepsThirtySecondsAfterLastCloseAndSkipsOwnAds() throws Exception {
        config("{ad_config: {load_ms: 0, placements: {return_app: {r1: interstitial}}}}");
        VpnMainActivity activity = launch().get();
        AdController ads = new AdController(activity, "test");
        idle(0);
        AppContext appContext = (AppContext) activity.getApplication();
        // At 29 seconds after the last close, the call with false returns true, the call with true
        // is refused, and after a second of looper time no ad is on screen.
        appContext.setLastAdClosedTime(System.currentTimeMillis() - 29 * 1000L);
        assertTrue(ads.showReturnAppAd(false));
        assertFalse(ads.showReturnAppAd(true));
        idle(1000);
        assertNull(closeShownAd());
        appContext.setLastAdClosedTime(System.currentTimeMillis() - 30 * 1000L);
        // At 30 seconds the call with true is accepted, and the return_app ad appears within a
        // second.
        assertTrue(ads.showReturnAppAd(true));
        idle(1000);
        assertEquals("return_app", closeShownAd());
        // Coming back from an ad of the app's own is no return from the background.
        appContext.onActivityStop(activity);
        appContext.setAdClosed(true);
        // An own ad closed after the stop, so no return is reported.
        assertFalse(appContext.takeReturnFromBackground());
        appContext.onActivityStop(activity);
        // A plain stop counts once; the second take finds the flag already cleared.
        assertTrue(appContext.takeReturnFromBackground());
        assertFalse(appContext.takeReturnFromBackground());
    }
}
