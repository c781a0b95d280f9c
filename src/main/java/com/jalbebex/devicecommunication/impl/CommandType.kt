package com.jalbebex.devicecommunication.impl

/**
 * How a DeviceCommand is sent: a getter and an instruction go without a value, a setter needs a
 * value or a setup string.
 */
enum class CommandType {
    getter, setter, instruction
}
