package base.hubble.subscriptions

import base.hubble.database.DeviceProfile

/**
 * A message to report the status of a free trial.
 *
 * @property device The device associated with this status.
 * @property freeTrial The free trial with its current status.
 */
data class FreeTrialStatus(
    val device: DeviceProfile,
    val freeTrial: FreeTrial
)
