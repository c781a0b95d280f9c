/*
 * Immutable wrapper holding only a DeviceProfile, with no Actor field.
 */
package base.hubble.subscriptions

import base.hubble.database.DeviceProfile

data class DisableMotionVideoRecording(
        val device: DeviceProfile
)
