package base.hubble.subscriptions

import base.hubble.database.DeviceProfile

/**
 * A message to request the enabling of temperature detection for a device.
 *
 * @property device The device for which temperature detection should be enabled.
 */
data class EnableTemperatureDetection(
    val device: DeviceProfile
)
