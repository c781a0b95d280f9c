package com.jalbebex.devicecommunication

import com.jalbebex.devicecommunication.models.WifiAccessPoint

/**
 * The scan is complete and this is the list of devices in AP mode that were found
 */
data class WifiScanCompleted(val devices: List<WifiAccessPoint>)
