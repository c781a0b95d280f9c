package com.jalbebex.registration.interfaces;

import android.net.wifi.ScanResult;

import java.util.List;

/**
 * Told the networks a Wi-Fi scan found, or that the scan was cancelled.
 */
public interface IWifiScanUpdater {

    public void updateWifiScanResult(List<ScanResult> scanResults);

    public void scanWasCanceled();
}
