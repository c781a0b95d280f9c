package base.hubble.subscriptions

import base.hubble.database.DeviceProfile
import com.jalbebex.actors.Actor

/**
 * Notification that a free trial has been successfully applied.
 *
 * @property from The actor that sent this message
 * @property device The device for which free trial was applied
 */
data class NotifyFreeTrialApplied(
    val from: Actor,
    val device: DeviceProfile
)
