/*
 * The families an IpDeviceProfile can name; CVISION is the only one.
 */
package com.jalbebex.devicecommunication.models

enum class DeviceFamily {
    CVISION
}
