/*
 * Adds a mutable WiFi access point to an IpDeviceProfile, forwarding the other five arguments
 * unchanged.
 */
package com.jalbebex.devicecommunication.models

class WifiDeviceProfile(
    family: DeviceFamily,
    registrationId: String,
    ip: String,
    port: String,
    isLocal: Boolean,
    var accessPoint: WifiAccessPoint
) : IpDeviceProfile(family, registrationId, ip, port, isLocal)
