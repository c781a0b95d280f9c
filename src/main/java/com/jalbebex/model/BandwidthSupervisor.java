package com.jalbebex.model;

import com.jalbebex.devicecommunication.Device;
import com.jalbebex.helpers.AsyncPackage;

import kotlin.Pair;

/**
 * Keeps the viewed camera's video bitrate and whether the camera adapts it itself. The camera
 * settings bind it to a camera and read both from the camera; after a stream broke, the recovery
 * settings put a camera that does not adapt back on the starting bitrate.
 */
public class BandwidthSupervisor {

    /**
     * The bitrate a stream starts at, in kbps.
     */
    private static final int RECOVERY_BITRATE = 200;

    private static final BandwidthSupervisor instance = new BandwidthSupervisor();

    private Device device;
    private volatile boolean adaptiveBitrate;
    private volatile int bitrate = -1;
    private volatile int fps;

    public static BandwidthSupervisor getInstance() {
        return instance;
    }

    public BandwidthSupervisor resetValues() {
        device = null;
        adaptiveBitrate = false;
        bitrate = -1;
        fps = 0;
        return this;
    }

    public BandwidthSupervisor setDevice(Device device) {
        this.device = device;
        return this;
    }

    /**
     * Asks the camera in the background whether adaptive bitrate is on.
     */
    public BandwidthSupervisor checkIfAdaptiveBitrateIsEnabled() {
        final Device d = device;
        if (d != null) {
            AsyncPackage.doInBackground(new Runnable() {
                @Override
                public void run() {
                    Pair<String, Object> reply = d.sendCommandGetValue("get_adaptive_bitrate", null, null);
                    if (reply != null && d == device) {
                        adaptiveBitrate = "on".equals(String.valueOf(reply.getSecond()));
                    }
                }
            });
        }
        return this;
    }

    /**
     * Asks the camera in the background for its video bitrate.
     */
    public BandwidthSupervisor pullBitrateFromDevice() {
        final Device d = device;
        if (d != null) {
            AsyncPackage.doInBackground(new Runnable() {
                @Override
                public void run() {
                    Pair<String, Object> reply = d.sendCommandGetValue("get_video_bitrate", null, null);
                    if (reply != null && reply.getSecond() instanceof Integer && d == device) {
                        bitrate = (Integer) reply.getSecond();
                    }
                }
            });
        }
        return this;
    }

    public void setAdaptiveBitrate(boolean adaptive) {
        adaptiveBitrate = adaptive;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void updateFPS(int fps) {
        this.fps = fps;
    }

    /**
     * Runs off the UI thread: a bound camera that does not adapt its bitrate is set back to the
     * starting bitrate.
     */
    public void useRecoverySettings() {
        Device d = device;
        if (d != null && !adaptiveBitrate && bitrate != RECOVERY_BITRATE) {
            if (d.sendCommandGetSuccess("set_video_bitrate", String.valueOf(RECOVERY_BITRATE), null)) {
                bitrate = RECOVERY_BITRATE;
            }
        }
    }
}
