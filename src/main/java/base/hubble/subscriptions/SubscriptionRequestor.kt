/*
 * Connects a subscription verification flow to a subclass that shows questions and results. verify
 * hands a DoFlow message holding this requestor and the device profile to a Verifier built from
 * the key and device. receive matches each incoming message type to an abstract hook and runs that
 * hook through runOnMainThread. Confirmation requests hold the actor until the subclass completes
 * the promise it was given. Notifications return Unit without waiting for their hook to run.
 */
package base.hubble.subscriptions

import base.hubble.database.DeviceProfile

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import com.jalbebex.actors.Actor
import com.jalbebex.devicecommunication.Device

abstract class SubscriptionRequestor(apiKey: String, val device: Device) : Actor() {
  private val verifier: Verifier = Verifier(apiKey, device)

  /**
   * The Verifier's reply is cast to a Boolean future without a check, so its value is whatever the
   * Verifier's flow completes it with.
   */
  fun verify(): ListenableFuture<Boolean> {
    val future = verifier.send(DoFlow(this, device.profile))
    return future as ListenableFuture<Boolean>
  }

  override fun receive(m: Any): Any? {
    val result: Any?
    result = if (m is AskForConfirmationToApplySubscription) {
      val promise: SettableFuture<Boolean> = promise()
      runOnMainThread {
        askToApplySubscription(m.subscription, promise)
      }
      promise.get()
    } else if (m is AskForConfirmationToApplyFreeTrial) {
      val promise: SettableFuture<Boolean> = promise()
      runOnMainThread {
        askToApplyFreeTrial(promise)
      }
      promise.get()
    } else if (m is NotifyFreeTrialApplied) {
      runOnMainThread {
        notifyFreeTrialApplied(m.device)
      }
      Unit
    } else if (m is NotifyFreeTrialNotApplied) {
      runOnMainThread {
        notifyFreeTrialNotApplied(m.device, m.errorMessage)
      }
      Unit
    } else if (m is NotifySubscriptionApplied) {
      runOnMainThread {
        notifySubscriptionApplied(m.device, m.subscription)
      }
      Unit
    } else if (m is NotifyNoSubscriptionOrFreeTrial) {
      runOnMainThread {
        notifyNoSubscriptionAndNoFreeTrial(m.device)
      }
      Unit
    } else if (m is NotifySubscriptionNotApplied) {
      runOnMainThread {
        notifySubscriptionNotApplied(m.device)
      }
      Unit
    } else {
      Unit
    }
    return result
  }

  abstract fun notifyFreeTrialApplied(profile: DeviceProfile)

  abstract fun notifyFreeTrialNotApplied(profile: DeviceProfile, errorMessage: String?)

  abstract fun notifySubscriptionApplied(profile: DeviceProfile, subscription: DeviceSubscription)

  abstract fun notifyNoSubscriptionAndNoFreeTrial(profile: DeviceProfile)

  abstract fun notifySubscriptionExpired(subscription: DeviceSubscription)

  abstract fun notifySubscriptionNotApplied(profile: DeviceProfile)

  abstract fun askToApplySubscription(subscription: DeviceSubscription, promise: SettableFuture<Boolean>)

  abstract fun askToApplyFreeTrial(promise: SettableFuture<Boolean>)

  companion object {
    val TAG: String = "SubscriptionRequestor"
  }
}
