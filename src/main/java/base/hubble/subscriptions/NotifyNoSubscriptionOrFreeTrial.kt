/*
 * Immutable holder of an Actor and DeviceProfile, compared field by field.
 */
package base.hubble.subscriptions

import base.hubble.database.DeviceProfile
import com.jalbebex.actors.Actor

data class NotifyNoSubscriptionOrFreeTrial(
    val from: Actor,
    val device: DeviceProfile
)
