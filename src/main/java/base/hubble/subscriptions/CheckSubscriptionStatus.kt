/*
 * Holds an Actor and a DeviceProfile; a distinct type from CheckFreeTrialStatus despite identical
 * fields.
 */
package base.hubble.subscriptions

import base.hubble.database.DeviceProfile
import com.jalbebex.actors.Actor

data class CheckSubscriptionStatus(
    val from: Actor,
    val device: DeviceProfile
)
