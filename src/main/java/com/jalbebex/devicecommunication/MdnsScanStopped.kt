/*
 * Message the actor accepts and ignores, returning Unit from receive.
 */
package com.jalbebex.devicecommunication

internal class MdnsScanStopped {
    fun copy(): MdnsScanStopped = MdnsScanStopped()
}
