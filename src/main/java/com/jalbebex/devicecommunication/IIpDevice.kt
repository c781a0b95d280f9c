/*
 * Groups immutable message records as nested data classes of an interface that declares no
 * methods; every record names its sender as an Actor in from.
 */
package com.jalbebex.devicecommunication

import com.jalbebex.actors.Actor
import com.jalbebex.devicecommunication.impl.DeviceCommand
import com.jalbebex.devicecommunication.models.WifiAccessPoint

interface IIpDevice {


    data class DeviceRequest(val from: Actor, val commandName: String, val value: Any?, val setup: String?)
    /**
     * Unlike DeviceRequest, every field except value is a non-null String, and command is plain
     * text rather than a DeviceCommand.
     */
    data class DeviceMQTTRequest(val from: Actor, val api_key: String, val app_id: String,
                                 val command:String,val value: String?
                                 ,val registration_id:String)
    data class VariadicDeviceRequest(val from: Actor, val commandName: String,
                                     val params: Map<String, String>)

    data class SetupDeviceRequest(val from: Actor, val wifiAccessPoint: WifiAccessPoint)

    /**
     * DeviceError and DeviceResponse have identical fields, so only their type tells them apart.
     */
    data class DeviceError(val from: Actor, val command: DeviceCommand, val value: Any?)

    data class DeviceResponse(val from: Actor, val command: DeviceCommand, val value: Any?)
}
