/*
 * Stateless class whose copy returns a new instance, unequal under identity-based equals.
 */
package com.jalbebex.devicecommunication

class SendLRStop {
    fun copy(): SendLRStop = SendLRStop()
}
