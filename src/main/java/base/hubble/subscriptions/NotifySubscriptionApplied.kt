/*
 * Immutable holder of an Actor, DeviceProfile and DeviceSubscription, compared by value.
 */
package base.hubble.subscriptions

import base.hubble.database.DeviceProfile
import com.jalbebex.actors.Actor

data class NotifySubscriptionApplied(
    val from: Actor,
    val device: DeviceProfile,
    val subscription: DeviceSubscription
)
