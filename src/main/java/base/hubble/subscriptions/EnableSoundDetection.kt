/*
 * Wraps one DeviceProfile in an immutable value whose equality follows that of the device.
 */
package base.hubble.subscriptions

import base.hubble.database.DeviceProfile

data class EnableSoundDetection(val device: DeviceProfile)
