/*
 * Carries a list of serializable device profiles as one immutable message.
 */
package com.jalbebex.devicecommunication

import base.hubble.devices.SerializableDeviceProfile

data class MdnsScanCompleted(val devices: List<SerializableDeviceProfile>)
