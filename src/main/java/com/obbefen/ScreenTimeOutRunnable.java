package com.obbefen;

import android.app.Activity;

/**
 * Waits out the screen timeout on its own thread, then runs the action on the UI thread unless it
 * was cancelled or the thread was interrupted first.
 */
public class ScreenTimeOutRunnable implements Runnable {

    private static final long SCREEN_TIMEOUT_MS = 10 * 1000;

    private final Activity activity;
    private final Runnable action;
    private volatile boolean cancel = false;

    public ScreenTimeOutRunnable(Activity activity, Runnable action) {
        this.activity = activity;
        this.action = action;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(SCREEN_TIMEOUT_MS);
        } catch (InterruptedException e) {
            return;
        }
        if (!cancel && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!cancel) {
                        action.run();
                    }
                }
            });
        }
    }
}
