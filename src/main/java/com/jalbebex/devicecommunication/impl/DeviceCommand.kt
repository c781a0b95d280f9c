/*
 * Holds a command's name, command text, type and optional accepted values.
 */
package com.jalbebex.devicecommunication.impl

class DeviceCommand(val name: String, val command: String, val commandType: CommandType, val acceptedValues: Array<String>? = null) {
}
