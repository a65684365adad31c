/*
 * Application-wide flags that let the main screen tell a real return from the background apart
 * from coming back out of one of the app's own ads. onActivityStop sets the background flag, an ad
 * close sets adClosed, and takeReturnFromBackground consumes both.
 */
package com.garvira.vpnsystem.indiavpn.application;

import android.app.Activity;
import android.app.Application;

/**
 * Keeps what the ads need across screens: whether an ad of the app's own just closed, when one last
 * closed, and whether the main screen went to the background.
 */
public class AppContext extends Application {
    private boolean adClosed;
    private long lastAdClosedTime;
    private boolean inBackground;

    /**
     * The main screen stopped: its next start counts as a return, unless an ad of the app's own
     * closes first.
     */
    public void onActivityStop(Activity activity) {
        // A stop caused by rotation or another configuration change only recreates the screen, so
        // it is not counted as going to the background.
        if (!activity.isChangingConfigurations()) {
            inBackground = true;
            adClosed = false;
        }
    }

    /**
     * True once for each return from the background.
     */
    public boolean takeReturnFromBackground() {
        boolean returned = inBackground && !adClosed;
        inBackground = false;
        return returned;
    }

    public void setAdClosed(boolean adClosed) {
        this.adClosed = adClosed;
    }

    public void setLastAdClosedTime(long lastAdClosedTime) {
        this.lastAdClosedTime = lastAdClosedTime;
    }

    public long getLastAdClosedTime() {
        return lastAdClosedTime;
    }
}
