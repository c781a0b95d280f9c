/*
 * Runs Wi-Fi scans as an actor and hands the matching access points to a subclass through
 * onWifiScanCompleted. A scan request queues registration of a broadcast receiver for scan-result
 * intents and starts a scan when Wi-Fi is on. The receiver forwards each intent back to the actor
 * as a message, so results are read and filtered inside receive. Unregistration is then queued.
 * The registeredWithWifiReceiver flag keeps registration and unregistration paired.
 */
package com.jalbebex.devicecommunication

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import com.jalbebex.actors.Actor
import com.jalbebex.devicecommunication.models.AuthenticationMode
import com.jalbebex.devicecommunication.models.WifiAccessPoint

abstract class WifiScannerActor(val context: Context, val filterPrefixes: List<String>) : Actor() {

    private var registeredWithWifiReceiver = false
    private val wifiManager: WifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager

    override fun receive(m: Any?) {
        when (m) {
            is RegisterReceiverMessage -> {
                registerWifiScanner()
            }
            is UnregisterReceiverMessage -> {
                unregisterWifiScanner()
            }
            is WifiScanRequest -> {
                // register only queues a message, so repeated requests before it is handled can
                // queue several; the guard in registerWifiScanner makes the extra ones do nothing.
                if(!registeredWithWifiReceiver) register()
                scanWifi()
            }
            is GotWifiScannerIntent -> {
                gotWifiScannerIntent()
            }
            is StopScanningWifi -> {
                unregister()
            }
        }
    }

    private fun gotWifiScannerIntent() {
        val devices = getScanResults()

        // A null result (Wi-Fi off) and an empty one both become an empty list, so the subclass
        // always receives a non-null list.
        if(devices?.isNotEmpty() == true) {
            onWifiScanCompleted(devices)
        }
        else {
            onWifiScanCompleted(ArrayList())
        }

        unregister()
    }

    fun scan() {
        send(WifiScanRequest())
    }

    private fun register() {
        send(RegisterReceiverMessage())
    }

    private fun unregister() {
        send(UnregisterReceiverMessage())
    }

    private fun scanWifi() {
        if(wifiManager.isWifiEnabled) {
            wifiManager.startScan()
        }
    }

    abstract fun onWifiScanCompleted(devices: List<WifiAccessPoint>)

    // Returns null when Wi-Fi is off; a "*" prefix keeps every network.
    private fun getScanResults() : List<WifiAccessPoint>? {
        if(wifiManager.isWifiEnabled) {
            val wifiScanResults: List<ScanResult> = wifiManager.scanResults!!

            // With prefixes ["Cam"], the SSID "Cam-01" is kept and "Home" is dropped; every kept
            // entry is marked OPEN whatever its capabilities string says.
            return wifiScanResults.filter { filterPrefixes.contains("*") || filterPrefixes.any { p-> it.SSID.startsWith(p) } }.map { WifiAccessPoint(it.frequency, it.SSID!!, AuthenticationMode.OPEN, "<unknown>", it.level, it.capabilities, it.BSSID) }
        }

        return null
    }

    val wifiScannerBroadcastReceiver = WifiScannerReceiver(this)

    /**
     * Turns the system broadcast into an actor message, so no scan handling runs inside onReceive
     * itself.
     */
    class WifiScannerReceiver(val target: Actor) : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            target.send(GotWifiScannerIntent(c, intent))
        }
    }

    private fun registerWifiScanner() {
        if(!registeredWithWifiReceiver) {
            context.registerReceiver(
                wifiScannerBroadcastReceiver,
                IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
            )
            registeredWithWifiReceiver = true
        }
    }

    private fun unregisterWifiScanner() {
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, which this flag check avoids.
        if(registeredWithWifiReceiver) {
            context.unregisterReceiver(wifiScannerBroadcastReceiver)
            registeredWithWifiReceiver = false
        }
    }

    companion object {
        val TAG = "WifiScannerActor"
    }
}
