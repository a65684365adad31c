// Stand-in for the VPN SDK's state listener, which can't be had. Every callback has an empty default,
// so a listener overrides only what it uses.
package co.allconnected.lib;

import android.content.Intent;

import co.allconnected.lib.model.VpnServer;

public interface VpnStateListener {
    default void onPrepared() {
    }

    default void onPrepare(Intent preparedIntent) {
    }

    default boolean interceptConnect(VpnServer server) {
        return false;
    }

    default void onPreConnect() {
    }

    default void onConnecting(VpnServer server) {
    }

    /**
     * Milliseconds to wait before connecting; asked again after each wait until every listener
     * answers 0.
     */
    default long getConnectDelay(VpnServer server) {
        return 0;
    }

    default void onConnected(VpnServer server) {
    }

    default void onDisconnected(VpnServer server) {
    }

    default void onError(int state, String message) {
    }

    default boolean interceptError(int state, String message) {
        return false;
    }
}
