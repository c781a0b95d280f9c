/*
 * Immutable holder of an Actor and DeviceSubscription, with no device field.
 */
package base.hubble.subscriptions

import com.jalbebex.actors.Actor

data class NotifySubscriptionHasExpired(
    val from: Actor,
    val subscription: DeviceSubscription
)
