package com.jalbebex.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Watches the phone's Wi-Fi for the live view: when Wi-Fi connects, its listener is told, so the
 * stream can move over to Wi-Fi. The streaming-via-Wi-Fi flag is cleared when Wi-Fi goes away.
 */
public class WifiSupervisor {

    public interface WifiSupervisorInterface {
        void onWifiConnected();
    }

    private static final WifiSupervisor instance = new WifiSupervisor();

    private WifiSupervisorInterface listener;
    private boolean isStreamingViaWifi = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The state held when the receiver is registered is not a change.
            if (isInitialStickyBroadcast()) {
                return;
            }
            boolean connected;
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                connected = info != null && info.isConnected();
            } else {
                connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
            }
            if (!connected) {
                isStreamingViaWifi = false;
            } else if (listener != null && WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                listener.onWifiConnected();
            }
        }
    };

    public static WifiSupervisor getInstance() {
        return instance;
    }

    public void setListener(WifiSupervisorInterface listener) {
        this.listener = listener;
    }

    public BroadcastReceiver getBroadcastReceiver() {
        return receiver;
    }

    public boolean getIsStreamingViaWifi() {
        return isStreamingViaWifi;
    }

    public void setIsStreamingViaWifi(boolean isStreamingViaWifi) {
        this.isStreamingViaWifi = isStreamingViaWifi;
    }
}
