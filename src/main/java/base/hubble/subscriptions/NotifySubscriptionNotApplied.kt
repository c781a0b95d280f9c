/*
 * Immutable value pairing an Actor with a DeviceProfile.
 */
package base.hubble.subscriptions

import base.hubble.database.DeviceProfile
import com.jalbebex.actors.Actor

/**
 * Generated equality and hashing compare both the actor and the device.
 */
data class NotifySubscriptionNotApplied (val from: Actor, val device: DeviceProfile)
