/*
 * Turns a device profile and API key into an IDeviceCommunicator; create always returns the
 * CVision implementation built from both.
 */
package com.jalbebex.devicecommunication.impl

import base.hubble.database.DeviceProfile
import com.jalbebex.devicecommunication.IDeviceCommunicator
import com.jalbebex.devicecommunication.impl.cvision.DeviceCommunicatorImpl_CVision

class DeviceImplFactory {
    companion object {
        fun create(profile: DeviceProfile, apiKey: String) : IDeviceCommunicator {
            return DeviceCommunicatorImpl_CVision(profile, apiKey)
        }
    }
}
