package base.hubble.subscriptions

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A device's free trial as the server sends it. Only status "active" counts as not expired, as in
 * base.hubble.database.FreeTrial.isActive.
 */
class FreeTrial(
    @SerializedName("plan_id") val planId: String?,
    @SerializedName("status") val status: String?,
    @SerializedName("trial_period_days") val trialPeriodDays: Int,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("updated_at") val updatedAt: String?
) : Serializable {
    fun isExpired(): Boolean = status != "active"
}
