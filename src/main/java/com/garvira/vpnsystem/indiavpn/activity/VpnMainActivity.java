/*
 * Runs the main screen: one button starts VpnAgent's connect or disconnect, and the agent's
 * callbacks update a status line. Every ad decision goes to an AdController built with the name
 * "home". The public fields connected, connectedServer and connectStartTime are shared state: the
 * button reads connected, and the tests show AdController's connect delay depending on
 * connectStartTime. The return-from-background ad is tried in onPostResume, after the resume work.
 * onDestroy unregisters the agent listener and drops pending posts.
 */
package com.garvira.vpnsystem.indiavpn.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import co.allconnected.lib.VpnAgent;
import co.allconnected.lib.VpnStateListener;
import co.allconnected.lib.model.VpnServer;

import com.garvira.vpnsystem.indiavpn.R;
import com.garvira.vpnsystem.indiavpn.ad.AdController;
import com.garvira.vpnsystem.indiavpn.application.AppContext;
import com.garvira.vpnsystem.indiavpn.core.ConnectFailDialog;
import com.garvira.vpnsystem.indiavpn.core.DialogUtils;
import com.garvira.vpnsystem.indiavpn.util.AppUtils;
import com.garvira.vpnsystem.indiavpn.util.PrefsStore;

/**
 * Connects and disconnects the VPN, and leaves every ad placement to AdController.
 */
public class VpnMainActivity extends AppCompatActivity implements VpnStateListener {
    /**
     * Kept by AdController's VPN listener.
     */
    public boolean connected;
    /**
     * Last server reported by the agent; null after a disconnect or error, set again on connect.
     */
    public VpnServer connectedServer;
    /**
     * Wall-clock millis of the latest onPreConnect; moving it 11 seconds back makes AdController's
     * connect delay 0 in the tests.
     */
    public long connectStartTime;
    private VpnAgent vpnAgent;
    private AdController adController;
    private TextView statusView;
    private Button connectButton;
    /**
     * Bound to the main looper so the delayed auto-connect runs on the UI thread; onDestroy clears
     * it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        statusView = findViewById(R.id.tv_status);
        connectButton = findViewById(R.id.btn_connect);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button decides from the shared connected flag rather than asking the agent,
                // so whoever keeps that flag decides which call a click makes.
                if (connected) {
                    vpnAgent.disconnect();
                } else {
                    vpnAgent.connect();
                }
            }
        });
        // Listener registration follows the view lookups, since the callbacks write to statusView
        // and connectButton.
        vpnAgent = VpnAgent.getInstance(this);
        vpnAgent.addListener(this);
        adController = new AdController(this, "home");
        // Seeds the shared state from the agent, so a screen created while already connected
        // starts with the right flag and server.
        connected = vpnAgent.isConnected();
        connectedServer = vpnAgent.getConnectedServer();
        updateStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adController.refreshBanner();
    }

    /**
     * Runs after AdController's ON_RESUME, which allows one ad again.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // takeReturnFromBackground clears its flag as it reads it, so each return leads to at most
        // one call here; it is false when an own ad closed after the stop.
        if (((AppContext) getApplication()).takeReturnFromBackground()) {
            adController.showReturnAppAd(false);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super so the agent stops calling into a dying screen; removing all
        // posts also drops a pending auto-connect.
        vpnAgent.removeListener(this);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The exit ad has priority; the exit dialog appears only when no exit ad is shown.
        if (!adController.showExitAd()) {
            DialogUtils.showExitDialog(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is about to show, letting AdController set its menu item before
        // the default preparation.
        adController.updateMenuAd(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    private void updateStatus() {
        // Reads the agent rather than the connected field; connectedServer.flag fills the
        // placeholder in the connected status text.
        if (vpnAgent.isConnected()) {
            statusView.setText(getString(R.string.status_connected, connectedServer.flag));
            connectButton.setText(R.string.disconnect);
        } else {
            statusView.setText(R.string.status_disconnected);
            connectButton.setText(R.string.connect);
        }
    }

    public void showNoticeDialog() {
        ConnectFailDialog dialog = new ConnectFailDialog(this);
        dialog.setListener(new ConnectFailDialog.ConnectFailListener() {
            @Override
            public void onRetry() {
                vpnAgent.connect();
            }

            @Override
            public void onUpgrade() {
                adController.suppressAd();
                AppUtils.openMarket(VpnMainActivity.this, getPackageName());
            }
        });
        dialog.show();
    }

    public void scheduleAutoConnect() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked when the 500 ms post runs, not when it is scheduled, so a connection
                // made in between cancels the auto-connect.
                if (!connected) {
                    vpnAgent.connect();
                }
            }
        }, 500L);
    }

    @Override
    public void onPreConnect() {
        // Stamped first, so anything that reads connectStartTime while the connecting ad is
        // scheduled sees this attempt.
        connectStartTime = System.currentTimeMillis();
        statusView.setText(R.string.status_connecting);
        adController.scheduleConnectingAd();
    }

    @Override
    public void onConnected(VpnServer server) {
        connectedServer = server;
        // Counts every successful connection in preferences; ConfigLoader.shouldWaitConnectAd
        // compares this count with connected_times.
        PrefsStore.setConnectedCount(this, PrefsStore.getConnectedCount(this) + 1);
        updateStatus();
    }

    @Override
    public void onDisconnected(VpnServer server) {
        connectedServer = null;
        updateStatus();
    }

    @Override
    public void onError(int state, String message) {
        // An error clears the server the same way a disconnect does, then offers the connect-fail
        // ad.
        connectedServer = null;
        updateStatus();
        adController.showConnectFailAd();
    }
}
