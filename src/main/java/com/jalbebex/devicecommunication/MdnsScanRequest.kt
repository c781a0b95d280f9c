/*
 * Message that MdnsScannerActor.receive answers by calling startDiscovery.
 */
package com.jalbebex.devicecommunication

internal class MdnsScanRequest {
    fun copy(): MdnsScanRequest = MdnsScanRequest()
}
