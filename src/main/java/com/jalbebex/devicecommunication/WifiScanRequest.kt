package com.jalbebex.devicecommunication

/**
 * Manually initiate a wifi scan for devices.
 */
class WifiScanRequest {
    /**
     * New instance each call. Compare requests by type, since equals never matches.
     */
    fun copy(): WifiScanRequest = WifiScanRequest()
}
