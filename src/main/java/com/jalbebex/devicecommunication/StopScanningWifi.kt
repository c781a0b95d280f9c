/*
 * Holds no fields; copy builds a fresh instance, never the same reference.
 */
package com.jalbebex.devicecommunication

class StopScanningWifi {
    fun copy(): StopScanningWifi = StopScanningWifi()
}
