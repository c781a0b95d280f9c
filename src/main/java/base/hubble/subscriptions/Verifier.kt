package base.hubble.subscriptions

import android.util.Log
import base.hubble.database.DeviceProfile
import com.jalbebex.actors.Actor
import com.jalbebex.devicecommunication.Device

class Verifier(val apiKey: String, val device: Device) : Actor() {
    val worker = SubscriptionWorker(apiKey, device)
    var subscription: DeviceSubscription? = null

    /**
     * A DoFlow message is answered with the Boolean from subscriptionFlow. Any other message is
     * answered with Unit.
     */
    override fun receive(m: Any): Any = when (m) {
        is DoFlow -> subscriptionFlow(m.from, m.device)
        else -> Unit
    }

    // decides whether motion video recording is enabled for the device
    // and tells the requestor which trial or subscription applies
    fun subscriptionFlow(requestor: Actor, device: DeviceProfile): Boolean {
        // the device should never have had
        // a free trial at this point
        if (hasNeverHadFreeTrial(device)) {
            // ask the user if they want to
            // start their free trial
            if (userWantsToStartFreeTrial(requestor)) {
                // worker applies the free trial;
                // a non-null result is the error message
                // telling why the free trial could not be activated
                val message = freeTrialAppliedToDevice(device)
                if (message == null) {
                    Log.d(TAG, "free trial applied")
                    // enable functionality for the device
                    enableMotionVideoRecording(device)
                    // and tell the user
                    notifyFreeTrialApplied(requestor, device)
                    return true
                } else {
                    //freetrial was not applied to device
                    Log.d(TAG, "unable to apply free trial")
                    // Recording is switched off explicitly, not left in whatever state it had
                    // before.
                    disableMotionVideoRecording(device)
                    notifyFreeTrialNotApplied(requestor, device, message)
                    return false
                }
            } else {
                // user doesnt wanna apply free trial
                Log.d(TAG, "user does not want to apply free trial")
                disableMotionVideoRecording(device)
                return false
            }

        } else if (hasFreeTrialAlready(device)) {
            Log.d(TAG, "user already has an applied free trial")
            enableMotionVideoRecording(device)
            notifyFreeTrialApplied(requestor, device)
            return true

        } else if (hasActiveSubscription(device)) {
            Log.d(TAG, "user has subscription for this device already")
            // set enable subscription
            Log.d(TAG, "enabling recording with user's subscription")
            enableMotionVideoRecording(device)
            // The !! holds because hasActiveSubscription returns true only after it has stored a
            // non-null subscription with a non-empty plan in this field.
            notifySubcriptionApplied(requestor, device, subscription!!)
            return true

        } else {
            Log.d(TAG, "user does not have either free trial or subscription to apply.")
            disableMotionVideoRecording(device)
            notifyUserOfNoSubscriptionAndNoFreeTrial(requestor, device)
            return false
        }
    }

    fun hasActiveSubscription(deviceProfile: DeviceProfile): Boolean {
        val checkfuture = worker.send(CheckSubscriptionStatus(this, deviceProfile))
        try {
            // The result is kept in the field as a side effect, since subscriptionFlow and
            // notifyUserOfSubscriptionExpiry read it later. A failed get or a failed cast counts
            // as no active subscription.
            subscription = checkfuture.get() as DeviceSubscription?
            val plan: String? = subscription?.planId

            // A null or empty plan means no subscription. A plan equal to "freemium" in any letter
            // case is also not active.
            if (plan != null && plan.isNotEmpty()) {
                // check if we have a plan that is not freemium
                // if it is not freemium, then that means we have
                // an active plan
                return !plan.equals("freemium", ignoreCase = true)
            } else {
                return false
            }
        } catch (e: Exception) {
            // there was an error checking if user has a subscription
            // well then they don't have an active one
            return false
        }
    }

    // determine if user should
    // even be able to apply
    // the free subscription
    fun hasNeverHadFreeTrial(device: DeviceProfile): Boolean {
        // On error this returns false, so subscriptionFlow goes on to hasFreeTrialAlready, which
        // sends its own status request.
        val checkfuture = worker.send(CheckFreeTrialStatus(this, device))
        try {
            val freeTrial = checkfuture.get() as FreeTrial?
            // check if we got a free trial back
            // if null, we might not have a free trial already
            // which also means, free trial should be available
            // to be added
            return freeTrial == null

        } catch (e: Exception) {
            // could be some type of internal error
            // don't offer a free trial then
            return false
        }
    }

    fun hasFreeTrialAlready(device: DeviceProfile): Boolean {
        val checkfuture = worker.send(CheckFreeTrialStatus(this, device))
        try {
            // An expired trial gives false, so the flow falls through to the subscription check.
            val freeTrial = checkfuture.get() as FreeTrial?
            return if (freeTrial != null) !freeTrial.isExpired() else false

        } catch (e: Exception) {
            // could be some type of internal error
            // say that free trial isn't there already
            return false
        }
    }

    fun disableMotionVideoRecording(device: DeviceProfile): Boolean {
        // This blocks on the worker's reply. Unlike the status checks, exceptions here are not
        // caught and reach the caller.
        return worker.send(DisableMotionVideoRecording(device)).get() != null
    }

    fun enableMotionVideoRecording(device: DeviceProfile): Boolean {
        return worker.send(EnableMotionVideoRecording(device)).get() != null
    }

    fun enableSoundDetection(device: DeviceProfile): Boolean {
        return worker.send(EnableSoundDetection(device)).get() != null
    }

    fun enableTemperatureDetection(device: DeviceProfile): Boolean {
        return worker.send(EnableTemperatureDetection(device)).get() != null
    }

    /**
     * A reply that is neither null nor a String makes the cast throw, and that is not caught here.
     */
    fun freeTrialAppliedToDevice(device: DeviceProfile): String? {
        // send the message to apply freetrial to device; returns an error message or null
        return worker.send(ApplyFreeTrialToDevice(device)).get() as String?
    }

    fun userWantsToApplySubscription(requestor: Actor, subscription: DeviceSubscription): Boolean {
        // for now, yes
        return true
    }

    fun userWantsToStartFreeTrial(requestor: Actor): Boolean {
        // ask the actor if user wants to start a free trial
        try {
            // This blocks until the requestor replies. A failure or a non-Boolean reply counts as
            // the user declining.
            return requestor.send(AskForConfirmationToApplyFreeTrial(this)).get() as Boolean
        } catch (e: Exception) {
            return false
        }

    }

    /**
     * This throws if it runs before hasActiveSubscription has stored a subscription.
     */
    fun notifyUserOfSubscriptionExpiry(requestor: Actor) {
        // send to user
        // the subscription to check for message purposes
        requestor.send(NotifySubscriptionHasExpired(this, subscription!!))
    }

    fun notifyUserOfNoSubscriptionAndNoFreeTrial(requestor: Actor, device: DeviceProfile) {
        // send now mesage to user
        // of not even having a free trial
        requestor.send(NotifyNoSubscriptionOrFreeTrial(this, device))
    }

    fun notifySubcriptionApplied(requestor: Actor, device: DeviceProfile, subscription: DeviceSubscription) {
        requestor.send(NotifySubscriptionApplied(this, device, subscription))
    }

    fun notifySubscriptionNotApplied(requestor: Actor, device: DeviceProfile) {
        requestor.send(NotifySubscriptionNotApplied(this, device))
    }

    fun notifyFreeTrialApplied(requestor: Actor, device: DeviceProfile) {
        requestor.send(NotifyFreeTrialApplied(this, device))
    }

    fun notifyFreeTrialNotApplied(requestor: Actor, device: DeviceProfile, errorMessage: String?) {
        requestor.send(NotifyFreeTrialNotApplied(this, device, errorMessage))
    }

    companion object {
        var TAG = Verifier::class.java.name
    }
}
