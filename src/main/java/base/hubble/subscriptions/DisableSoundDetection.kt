/*
 * Wraps one DeviceProfile in an immutable value whose equality and hashCode come from that device.
 */
package base.hubble.subscriptions

import base.hubble.database.DeviceProfile

data class DisableSoundDetection(val device: DeviceProfile)
