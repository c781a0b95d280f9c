/*
 * Declares local and remote availability queries for a device, a setter for the local flag, and
 * forced rechecks.
 */
package com.jalbebex.devicecommunication

import java.util.concurrent.ExecutionException

interface IDeviceCommunicator {
    /**
     * Only the local query declares these checked exceptions, so Java callers must handle them.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun isAvailableLocally(): Boolean
    fun setIsAvailableLocally(isAvailableLocally: Boolean)
    fun isAvailableRemotely(): Boolean
    fun forceLocalCheck()
    fun forceRemoteCheck()
}
