package com.jalbebex.devicecommunication

/**
 * Stops scanning for local devices using mdns
 */
class StopScanningMdns {
    /**
     * Fresh instance each call. There are no fields, so nothing is carried over.
     */
    fun copy(): StopScanningMdns = StopScanningMdns()
}
