package com.jalbebex.registration.models;

import android.content.Context;

import com.jalbebex.devicecommunication.Device;

import kotlin.Pair;

/**
 * Whether a camera can be reached on the phone's network, and whether the camera found there is
 * this one (same MAC address). Both ask the camera, so call them off the UI thread.
 */
public class CameraAvailabilityManager {

    private static final CameraAvailabilityManager instance = new CameraAvailabilityManager();

    public static CameraAvailabilityManager getInstance() {
        return instance;
    }

    public boolean isLocal(Context context, Device device) {
        return device.isAvailableLocally();
    }

    /**
     * The camera's answer to get_mac_address against the profile's MAC, colons and case aside.
     */
    public boolean isMACAddressSame(Device device) {
        Pair<String, Object> reply = device.sendCommandGetValue("get_mac_address", null, null);
        if (reply == null || reply.getSecond() == null || device.getProfile().getMacAddress() == null) {
            return false;
        }
        return strip(String.valueOf(reply.getSecond())).equalsIgnoreCase(strip(device.getProfile().getMacAddress()));
    }

    private static String strip(String mac) {
        return mac.replace(":", "").trim();
    }
}
