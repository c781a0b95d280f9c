/*
 * Holds a single DeviceProfile as a data value with generated equals, hashCode, toString and copy.
 */
package base.hubble.subscriptions

import base.hubble.database.DeviceProfile

data class EnableMotionVideoRecording(val device: DeviceProfile)
