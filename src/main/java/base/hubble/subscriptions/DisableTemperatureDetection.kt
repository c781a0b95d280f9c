/*
 * Wraps one DeviceProfile in an immutable value; two instances are equal when their devices are
 * equal.
 */
package base.hubble.subscriptions

import base.hubble.database.DeviceProfile

data class DisableTemperatureDetection(val device: DeviceProfile)
