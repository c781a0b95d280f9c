/*
 * Payloadless plain class, so instances compare by identity; copy() returns a fresh instance.
 */
package com.jalbebex.devicecommunication

class MdnsScanFailed {
    fun copy(): MdnsScanFailed = MdnsScanFailed()
}
