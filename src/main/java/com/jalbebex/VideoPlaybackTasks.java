package com.jalbebex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import base.hubble.meapi.device.CreateSessionKeyResponse;

import com.jalbebex.helpers.AsyncPackage;
import com.jalbebex.registration.interfaces.IWifiScanUpdater;
import com.jalbebex.registration.models.BabyMonitorAuthentication;
import com.jalbebex.registration.models.LegacyCamProfile;
import com.obbefen.ITimerUpdater;

import java.util.TimerTask;

/**
 * The live view's background work: the relay session for a remote stream, a Wi-Fi scan, and the
 * timers (remote viewing timeout, buffering watchdog, and the count-down after a timeout). The
 * timers run on the main thread.
 */
public class VideoPlaybackTasks {

    public static final int MSG_RELAY_SESSION_CREATED = 0xDE000001;
    public static final int MSG_RELAY_SESSION_FAILED = 0xDE000002;

    public static final int STREAMING_STATE_IDLE = 0;
    public static final int STREAMING_STATE_CONNECTING = 1;
    public static final int STREAMING_STATE_STREAMING = 2;

    private static final int COUNT_DOWN_SECONDS = 60;

    /**
     * When the user last touched the app (MainActivity tells), so a count-down knows whether
     * someone is still watching.
     */
    private static volatile long lastUserInteraction = -1;

    private final Handler timers = new Handler(Looper.getMainLooper());
    private final Object remoteVideoTimer = new Object();
    private final Object bufferingTimer = new Object();
    private final Object countDownTimer = new Object();

    private ITimerUpdater countDownUpdater;
    private int relaySession = 0;
    private int streamingState = STREAMING_STATE_IDLE;
    private String streamUrl;
    private BroadcastReceiver wifiScanReceiver;
    private Context wifiScanContext;
    private IWifiScanUpdater wifiScanUpdater;

    public static void onUserInteraction() {
        lastUserInteraction = SystemClock.uptimeMillis();
    }

    // ---------------------------------------------------------------- relay stream

    /**
     * Asks the server for a relay session for the camera. The result reaches callback on the main
     * thread: MSG_RELAY_SESSION_CREATED with a BabyMonitorAuthentication, or
     * MSG_RELAY_SESSION_FAILED with the server's status (-1 when it did not answer) in arg1.
     */
    public void startRelayStreamTask(Activity activity, Handler.Callback callback, final LegacyCamProfile camera,
                                     final String regId, final String token) {
        final Handler handler = new Handler(Looper.getMainLooper(), callback);
        final int session;
        synchronized (this) {
            session = ++relaySession;
            streamingState = STREAMING_STATE_CONNECTING;
        }
        AsyncPackage.doInBackground(new Runnable() {
            @Override
            public void run() {
                Message result = handler.obtainMessage(MSG_RELAY_SESSION_FAILED, -1, 0);
                try {
                    CreateSessionKeyResponse response = base.hubble.meapi.Device.getSessionKey(token, regId, "browser");
                    if (response != null && response.getStatus() == 200 && response.getData() != null
                            && response.getData().getUrl() != null) {
                        CreateSessionKeyResponse.CreateSessionKeyResponseData data = response.getData();
                        result = handler.obtainMessage(MSG_RELAY_SESSION_CREATED,
                                new BabyMonitorAuthentication(data.getIpAddresss(), data.getPort(), data.getUrl()));
                    } else if (response != null) {
                        result.arg1 = response.getStatus();
                    }
                } catch (Exception e) {
                    android.util.Log.w("VideoPlaybackTasks", "No relay session for " + camera.getName(), e);
                }
                synchronized (VideoPlaybackTasks.this) {
                    if (session != relaySession) {
                        return;
                    }
                }
                result.sendToTarget();
            }
        });
    }

    /**
     * A session asked for and not answered yet is dropped.
     */
    public synchronized void stopRelayStreamTask() {
        relaySession++;
        streamingState = STREAMING_STATE_IDLE;
    }

    /**
     * Takes the relay session that arrived: true, and the state is streaming, if one was asked
     * for; false if not (it was stopped meanwhile).
     */
    public synchronized boolean setStreamingState() {
        if (streamingState != STREAMING_STATE_CONNECTING) {
            return false;
        }
        streamingState = STREAMING_STATE_STREAMING;
        return true;
    }

    public synchronized int getStreamingState() {
        return streamingState;
    }

    public void setStreamUrl(String url) {
        streamUrl = url;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    // ---------------------------------------------------------------- Wi-Fi scan

    /**
     * Scans for Wi-Fi networks; the updater gets what the scan found, once.
     */
    public void startWifiTask(Activity activity, final IWifiScanUpdater updater) {
        stopRunningWifiScanTask();
        final Context context = activity.getApplicationContext();
        final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiScanUpdater = updater;
        wifiScanContext = context;
        wifiScanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (wifiScanReceiver == this) {
                    context.unregisterReceiver(this);
                    wifiScanReceiver = null;
                    updater.updateWifiScanResult(wifi.getScanResults());
                }
            }
        };
        context.registerReceiver(wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifi.startScan();
    }

    public void stopRunningWifiScanTask() {
        if (wifiScanReceiver != null) {
            wifiScanContext.unregisterReceiver(wifiScanReceiver);
            wifiScanReceiver = null;
            wifiScanUpdater.scanWasCanceled();
        }
    }

    // ---------------------------------------------------------------- timers

    public void initRemoteVideoTimer() {
        stopRemoteVideoTimer();
    }

    public void scheduleRemoteVideoTimerTask(TimerTask task, long delayMs) {
        timers.postAtTime(task, remoteVideoTimer, SystemClock.uptimeMillis() + delayMs);
    }

    public void stopRemoteVideoTimer() {
        timers.removeCallbacksAndMessages(remoteVideoTimer);
    }

    public void initBufferingTimer() {
        stopBufferingTimer();
    }

    public void scheduleBufferTimerTask(TimerTask task, long delayMs) {
        timers.postAtTime(task, bufferingTimer, SystemClock.uptimeMillis() + delayMs);
    }

    public void stopBufferingTimer() {
        timers.removeCallbacksAndMessages(bufferingTimer);
    }

    public void initCountDownTimer(ITimerUpdater updater) {
        stopCountDownTimer();
        countDownUpdater = updater;
    }

    /**
     * Counts COUNT_DOWN_SECONDS down, one a second. If the user touches the app meanwhile, the
     * count ends with a kick; otherwise time is up at 0.
     */
    public void startCountDownTimerThread() {
        final ITimerUpdater updater = countDownUpdater;
        final long started = SystemClock.uptimeMillis();
        timers.postAtTime(new Runnable() {
            int count = COUNT_DOWN_SECONDS;

            @Override
            public void run() {
                if (lastUserInteraction >= started) {
                    updater.timerKick();
                } else if (count == 0) {
                    updater.timeUp();
                } else {
                    updater.updateCurrentCount(count--);
                    timers.postAtTime(this, countDownTimer, SystemClock.uptimeMillis() + 1000);
                }
            }
        }, countDownTimer, started);
    }

    public void stopCountDownTimer() {
        timers.removeCallbacksAndMessages(countDownTimer);
    }

    public void stopAllTimers() {
        stopRemoteVideoTimer();
        stopBufferingTimer();
        stopCountDownTimer();
    }
}
