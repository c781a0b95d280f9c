/*
 * Immutable value pairing an Actor with a DeviceProfile, compared field by field.
 */
package base.hubble.subscriptions

import base.hubble.database.DeviceProfile
import com.jalbebex.actors.Actor

data class CheckFreeTrialStatus(
    val from: Actor,
    val device: DeviceProfile
)
