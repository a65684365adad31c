// Stand-in for the VPN SDK's agent, which can't be had. Its tunnel is a TCP connection to the server
// that the settings vpn.server.host, vpn.server.port, vpn.server.flag and vpn.server.protocol name,
// opened on its own thread and held until disconnect. Listeners are told on the main thread.
package co.allconnected.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import co.allconnected.lib.model.VpnServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnAgent {
    private static final int STATE_CONNECT_FAILED = 1;
    private static VpnAgent instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<VpnStateListener> listeners = new CopyOnWriteArrayList<>();
    private VpnServer server;
    private Socket tunnel;
    private boolean connecting;

    private VpnAgent(Context context) {
        this.context = context;
    }

    /**
     * One agent for each application.
     */
    public static synchronized VpnAgent getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new VpnAgent(appContext);
        }
        return instance;
    }

    public void addListener(VpnStateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(VpnStateListener listener) {
        listeners.remove(listener);
    }

    public boolean isConnected() {
        return tunnel != null;
    }

    public VpnServer getConnectedServer() {
        return tunnel != null ? server : null;
    }

    public void connect() {
        if (connecting || tunnel != null) {
            return;
        }
        connecting = true;
        server = new VpnServer();
        server.flag = System.getProperty("vpn.server.flag", "IN");
        server.protocol = System.getProperty("vpn.server.protocol", "ipsec");
        server.host = System.getProperty("vpn.server.host", "localhost");
        server.port = Integer.getInteger("vpn.server.port", 443);
        for (VpnStateListener listener : listeners) {
            listener.onPreConnect();
        }
        for (VpnStateListener listener : listeners) {
            listener.onConnecting(server);
        }
        waitThenOpen(server);
    }

    private void waitThenOpen(final VpnServer server) {
        long delay = 0;
        for (VpnStateListener listener : listeners) {
            delay = Math.max(delay, listener.getConnectDelay(server));
        }
        if (delay > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    waitThenOpen(server);
                }
            }, delay);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Socket socket = new Socket();
                IOException failure = null;
                try {
                    socket.connect(new InetSocketAddress(server.host, server.port), 10000);
                } catch (IOException e) {
                    failure = e;
                }
                final IOException error = failure;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        connecting = false;
                        if (error != null) {
                            for (VpnStateListener listener : listeners) {
                                listener.onError(STATE_CONNECT_FAILED, error.toString());
                            }
                            return;
                        }
                        tunnel = socket;
                        for (VpnStateListener listener : listeners) {
                            listener.onConnected(server);
                        }
                    }
                });
            }
        }, "vpn-connect").start();
    }

    public void disconnect() {
        if (tunnel == null) {
            return;
        }
        try {
            tunnel.close();
        } catch (IOException ignored) {
        }
        tunnel = null;
        for (VpnStateListener listener : listeners) {
            listener.onDisconnected(server);
        }
    }
}
