/*
 * Carries no data; copy returns a distinct instance, so equals reports false.
 */
package com.jalbebex.devicecommunication

class UnregisterReceiverMessage {
    fun copy(): UnregisterReceiverMessage = UnregisterReceiverMessage()
}
