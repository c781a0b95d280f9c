package com.jalbebex.devicecommunication.models

import java.io.Serializable

class WifiAccessPoint(
    var frequency: Int, // Frequency of the WiFi signal
    var ssid: String, // Service Set Identifier - name of the WiFi network
    var auth: AuthenticationMode, // Authentication mode for connecting
    var key: String, // WiFi password
    var level: Int, // Signal strength level
    var capabilities: String, // Capabilities of the WiFi network
    var bssid: String? // Basic Service Set Identifier
) : Serializable {
    /**
     * Equality and the hash look only at ssid, so entries differing in bssid, frequency or key
     * still count as the same network.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is WifiAccessPoint) {
            this.ssid == other.ssid
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return ssid.hashCode()
    }
}
