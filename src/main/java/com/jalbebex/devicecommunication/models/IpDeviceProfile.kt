package com.jalbebex.devicecommunication.models

/**
 * A device reached over IP: its family, registration id, address and port, and whether it is on
 * the local network.
 */
open class IpDeviceProfile(
    val family: DeviceFamily,
    val registrationId: String,
    val ip: String,
    val port: String,
    val isLocal: Boolean
)
