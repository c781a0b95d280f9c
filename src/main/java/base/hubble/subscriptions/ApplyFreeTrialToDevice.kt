package base.hubble.subscriptions

import base.hubble.database.DeviceProfile

/**
 * Immutable message holding the device a free trial should be applied to.
 */
data class ApplyFreeTrialToDevice (val device : DeviceProfile)
