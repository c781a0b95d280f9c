package base.hubble.subscriptions

import com.google.gson.annotations.SerializedName

/**
 * One entry of the "devices" list of the device subscriptions reply: a device and its plan.
 */
class DeviceSubscription(
    @SerializedName("plan_id") val planId: String?,
    @SerializedName("registration_id") val registrationId: String?
)
