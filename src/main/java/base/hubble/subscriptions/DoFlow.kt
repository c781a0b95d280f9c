/*
 * Pairs an Actor, held as from, with a DeviceProfile in one immutable data value.
 */
package base.hubble.subscriptions

import base.hubble.database.DeviceProfile
import com.jalbebex.actors.Actor

data class DoFlow(val from: Actor, val device: DeviceProfile)
