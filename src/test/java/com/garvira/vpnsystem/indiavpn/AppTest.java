/*
 * Base for the Robolectric tests. Before each test it resets VIP, ad-free, AdController's static
 * timers and the remote config, and publishes the port of a new server socket as a system
 * property. Helpers launch the real launcher activity, write remote config to a temp file named in
 * a system property, step the main looper, and read dialogs and logs. Config writes and looper
 * steps run synchronously on the test thread, while connect waits for the VPN's own thread through
 * waitUntil.
 */
package com.garvira.vpnsystem.indiavpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import co.allconnected.lib.model.VpnServer;
import co.allconnected.lib.user.UserState;
import co.allconnected.lib.vip.VipUtil;

import com.garvira.vpnsystem.indiavpn.activity.VpnMainActivity;
import com.garvira.vpnsystem.indiavpn.ad.AdController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts each test on a fresh app whose VPN server listens on loopback, with no remote config.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Context app;
    protected ServerSocket vpnServer;

    @Before
    public void freshApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        VipUtil.setVipUser(false);
        UserState.setAdFree(false);
        // Static fields survive between tests in one JVM, so both are reset by reflection: the
        // last-show time to 0 and the interval to 60 seconds.
        for (String name : new String[]{"lastAdShownTime", "adIntervalMs"}) {
            Field field = AdController.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setLong(null, name.equals("adIntervalMs") ? 60 * 1000L : 0);
        }
        // Cleared so a test sees no remote config until it calls config.
        System.clearProperty("remote.config");
        // Port 0 lets the system pick a free port (backlog 50); the chosen port goes to
        // vpn.server.port.
        vpnServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("vpn.server.port", String.valueOf(vpnServer.getLocalPort()));
    }

    @After
    public void closeServer() throws IOException {
        vpnServer.close();
    }

    /**
     * Remote config for the rest of the test; org.json reads unquoted names and values.
     */
    protected static void config(String json) throws IOException {
        // Each call writes a new file and repoints the property; old files are deleted at JVM
        // exit.
        File file = File.createTempFile("remote-config", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        System.setProperty("remote.config", file.getPath());
    }

    /**
     * Starts the app as its launcher does.
     */
    @SuppressWarnings("unchecked")
    protected ActivityController<VpnMainActivity> launch() throws Exception {
        // Resolves the launcher intent from the manifest, so the test starts whatever activity is
        // marked as launcher; the cast below assumes it is VpnMainActivity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The cast goes through Object because a controller of the looked-up type is not
        // statically a controller of VpnMainActivity; setup drives the activity through to resumed
        // and visible.
        return (ActivityController<VpnMainActivity>) (Object) Robolectric.buildActivity(type, intent).setup();
    }

    protected static void connect(VpnMainActivity activity) throws InterruptedException {
        // Clicks the real button, so the click goes through the connected check and
        // VpnAgent.connect.
        activity.findViewById(R.id.btn_connect).performClick();
        waitUntil(() -> activity.connected);
    }

    protected static VpnServer server(String flag, String protocol) {
        VpnServer server = new VpnServer();
        server.flag = flag;
        server.protocol = protocol;
        return server;
    }

    protected static void idle(long ms) {
        // Advances the main looper's clock by ms and runs what falls due; 0 runs only tasks
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Runs the main looper until the condition holds, giving the VPN's own thread real time.
     */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of a 10 ms real sleep, about 5 seconds, each followed by running due
        // looper tasks so that callbacks posted to the main thread are delivered.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        // Fails the test if the condition never held within those rounds.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The placement of the ad on screen (the stand-in's framework dialog), closed by the user; null
     * when none shows.
     */
    protected static String closeShownAd() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing AlertDialog counts; ProgressDialog extends AlertDialog and is excluded,
        // so a progress spinner is not taken for an ad.
        if (!(dialog instanceof AlertDialog) || dialog instanceof ProgressDialog || !dialog.isShowing()) {
            return null;
        }
        dialog.dismiss();
        idle(0);
        // Read after dismiss; the dismissed dialog's views still hold their text.
        return text(dialog, android.R.id.message);
    }

    protected static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    protected static boolean logged(String tag, String message) {
        // Needs an exact match on the whole message of some log line under the tag.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
    }
}
