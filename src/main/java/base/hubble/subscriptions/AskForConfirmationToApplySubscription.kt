/*
 * Immutable value pairing an Actor with a DeviceSubscription; equality compares both fields.
 */
package base.hubble.subscriptions

import com.jalbebex.actors.Actor

data class AskForConfirmationToApplySubscription(
    val from: Actor,
    val subscription: DeviceSubscription
)
