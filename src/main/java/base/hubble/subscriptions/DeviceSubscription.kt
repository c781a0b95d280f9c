package base.hubble.subscriptions

import com.google.gson.annotations.SerializedName

/**
 * One entry of the "devices" list of the device subscriptions reply.
 */
class DeviceSubscription(@SerializedName("plan_id") val planId: String?)
