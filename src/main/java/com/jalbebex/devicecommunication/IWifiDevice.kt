/*
 * Nests a request message that carries the sending Actor and a Context.
 */
package com.jalbebex.devicecommunication

import android.content.Context
import com.jalbebex.actors.Actor

interface IWifiDevice {
    data class ConnectToWifiRequest(val from:Actor, val context: Context)
}
