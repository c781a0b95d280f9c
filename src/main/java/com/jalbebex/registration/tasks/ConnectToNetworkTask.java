package com.jalbebex.registration.tasks;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;

/**
 * Joins the phone to a saved Wi-Fi network and waits up to 30 s for it. The handler gets 256 when
 * the phone is on that network, 257 when it is not; a network that failed is then removed from the
 * saved ones unless told otherwise.
 */
public class ConnectToNetworkTask extends AsyncTask<WifiConfiguration, Void, Boolean> {

    public static final int MSG_CONNECTED = 256;
    public static final int MSG_NOT_CONNECTED = 257;
    private static final long CONNECT_TIMEOUT_MS = 30 * 1000;

    private final WifiManager wifiManager;
    private final Handler handler;
    private boolean removeFailedConnection = true;
    private boolean ignoreBSSID = false;
    private WifiConfiguration network;

    public ConnectToNetworkTask(Activity activity, Handler handler) {
        this.wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.handler = handler;
    }

    public void dontRemoveFailedConnection(boolean dontRemove) {
        removeFailedConnection = !dontRemove;
    }

    /**
     * With this set, being on any access point of the network counts, whatever the saved BSSID.
     */
    public void setIgnoreBSSID(boolean ignore) {
        ignoreBSSID = ignore;
    }

    @Override
    protected Boolean doInBackground(WifiConfiguration... networks) {
        network = networks[0];
        wifiManager.enableNetwork(network.networkId, true);
        wifiManager.reconnect();
        for (long waited = 0; waited < CONNECT_TIMEOUT_MS && !isCancelled(); waited += 500) {
            if (isOnNetwork(wifiManager.getConnectionInfo())) {
                return true;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                break;
            }
        }
        return false;
    }

    private boolean isOnNetwork(WifiInfo info) {
        if (info == null || info.getSSID() == null || !info.getSSID().equals(network.SSID)) {
            return false;
        }
        return ignoreBSSID || network.BSSID == null || network.BSSID.equalsIgnoreCase(info.getBSSID());
    }

    @Override
    protected void onPostExecute(Boolean connected) {
        if (!connected && removeFailedConnection) {
            wifiManager.removeNetwork(network.networkId);
        }
        handler.sendEmptyMessage(connected ? MSG_CONNECTED : MSG_NOT_CONNECTED);
    }
}
