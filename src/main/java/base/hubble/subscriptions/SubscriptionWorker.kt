package base.hubble.subscriptions

import base.hubble.Api
import base.hubble.Models
import base.hubble.PublicDefineGlob
import com.jalbebex.actors.Actor
import com.jalbebex.devicecommunication.Device
import retrofit.RetrofitError

/**
 * Does the Verifier's real work: asks the server for a device's free trial and subscription, applies
 * a free trial, and switches motion video recording and the sound and temperature alarms on the
 * camera. Status checks throw on a failed call; the camera switches answer true when the camera took
 * the command, else null.
 */
class SubscriptionWorker(val apiKey: String, val device: Device) : Actor() {

    override fun receive(m: Any?): Any? = when (m) {
        // null when the device never had a free trial
        is CheckFreeTrialStatus -> Api.getInstance().service.getFreeTrialInfo(apiKey, m.device.registrationId).data
        // the device's entry in the account's device subscriptions, if any
        is CheckSubscriptionStatus -> Api.getInstance().service.getDeviceSubscriptions(apiKey).data?.devices
                ?.find { it.registrationId == m.device.registrationId }
        is ApplyFreeTrialToDevice -> applyFreeTrial(m.device.registrationId)
        is EnableMotionVideoRecording -> command(PublicDefineGlob.SET_RECORDING_PARAMETER_CMD, "11")
        is DisableMotionVideoRecording -> command(PublicDefineGlob.SET_RECORDING_PARAMETER_CMD, "01")
        is EnableSoundDetection -> command("vox_enable", null)
        is DisableSoundDetection -> command("vox_disable", null)
        is EnableTemperatureDetection -> command("set_temp_hi_enabled", "1")?.let { command("set_temp_lo_enabled", "1") }
        is DisableTemperatureDetection -> command("set_temp_hi_enabled", "0")?.let { command("set_temp_lo_enabled", "0") }
        else -> Unit
    }

    // null when applied, else the server's reason
    private fun applyFreeTrial(registrationId: String): String? {
        try {
            Api.getInstance().service.applyFreeTrial(apiKey, registrationId)
            return null
        } catch (e: RetrofitError) {
            val reply = try {
                e.getBodyAs(Models.ApiResponse::class.java) as Models.ApiResponse<*>?
            } catch (ignored: RuntimeException) {
                null
            }
            return reply?.message ?: e.message ?: "free trial not applied"
        }
    }

    private fun command(name: String, value: String?): Boolean? =
            if (device.sendCommandGetSuccess(name, value, null)) true else null
}
