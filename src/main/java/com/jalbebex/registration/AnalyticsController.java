package com.jalbebex.registration;

import android.app.Activity;
import android.util.Log;

import com.jalbebex.devicecommunication.Device;

import java.util.HashMap;
import java.util.Map;

/**
 * Records what the user does (screens, button presses, stream and session outcomes). The analytics
 * service these went to is not part of the app, so each event is written to the log.
 */
public class AnalyticsController {

    private static final String TAG = "Analytics";
    private static final AnalyticsController instance = new AnalyticsController();

    public static AnalyticsController getInstance() {
        return instance;
    }

    public void trackScreen(String screen) {
        Log.i(TAG, "screen: " + screen);
    }

    public void trackEvent(String category, String action, String label) {
        Log.i(TAG, category + ": " + action + " = " + label);
    }

    public void trackEvent(String event, Map<String, String> properties) {
        Log.i(TAG, event + ": " + properties);
    }

    /**
     * The camera's name, model and firmware, to go with an event.
     */
    public HashMap<String, String> getCameraInfo(Device device) {
        HashMap<String, String> info = new HashMap<String, String>();
        if (device != null) {
            info.put("Camera name", device.getProfile().getName());
            info.put("Camera model", device.getProfile().getModelId());
            info.put("Firmware", device.getProfile().getFirmwareVersion());
        }
        return info;
    }

    public void sendOpenWowzaStreamSuccessEvent(Activity activity) {
        trackEvent("Remote stream", "Open", "Success");
    }

    public void sendOpenWowzaStreamFailedEvent(Activity activity, boolean isRelay) {
        trackEvent("Remote stream", "Open", isRelay ? "Relay failed" : "Failed");
    }

    public void sendCreateSessionSuccessEvent(Activity activity) {
        trackEvent("Remote session", "Create", "Success");
    }

    public void sendCreateSessionFailedEvent(Activity activity) {
        trackEvent("Remote session", "Create", "Failed");
    }
}
