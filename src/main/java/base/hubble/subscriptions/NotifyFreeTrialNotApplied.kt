package base.hubble.subscriptions

import base.hubble.database.DeviceProfile
import com.jalbebex.actors.Actor

/**
 * Notification that a free trial could not be applied.
 *
 * @property from The actor that sent this message
 * @property device The device for which free trial application failed
 * @property errorMessage Optional error message describing why it wasn't applied
 */
data class NotifyFreeTrialNotApplied(
    val from: Actor,
    val device: DeviceProfile,
    val errorMessage: String?
)
