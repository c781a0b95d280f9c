/*
 * Pairs a Wi-Fi scanner, given the listed default SSIDs, with an mDNS scanner, and republishes
 * each scanner's completed result list to this actor's subscribers as a message. The scan and stop
 * methods control only the Wi-Fi scanner.
 */
package com.jalbebex.devicecommunication

import android.content.Context

import base.hubble.PublicDefineGlob
import base.hubble.devices.SerializableDeviceProfile

import com.jalbebex.actors.PublishSubscribeActor
import com.jalbebex.devicecommunication.models.WifiAccessPoint

class DeviceLocator (val context: Context) : PublishSubscribeActor() {

    val wifiScanner = object : WifiScannerActor(
        context, listOf(PublicDefineGlob.DEFAULT_SSID,
        PublicDefineGlob.DEFAULT_SSID_HD,
        PublicDefineGlob.DEFAULT_VTECH_SSID_HD)) {
        override fun onWifiScanCompleted(devices: List<WifiAccessPoint>) {
            publish(WifiScanCompleted(devices))
        }
    }

    /**
     * Nothing in this class sends requests to this scanner. Its results reach subscribers only
     * through this callback.
     */
    val mdnsScanner = object : MdnsScannerActor(context) {
        override fun onMdnsScanCompleted(devices: List<SerializableDeviceProfile>) {
            publish(MdnsScanCompleted(devices))
        }
    }

    override fun receive(m: Any?) = handle(m)

    private fun handle(m: Any?) {

    }

    fun scan() {
        wifiScanner.send(WifiScanRequest())
    }

    fun stop() {
        wifiScanner.send(StopScanningWifi())
    }

    companion object {
        val TAG = "DeviceLocator"
    }
}
