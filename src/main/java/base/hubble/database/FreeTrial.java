/*
 * Persists a device's free-trial record as an ActiveAndroid row copied from a serialized trial.
 * Unset values read as placeholders: getStatus returns expired for a null status without changing
 * the field, while getCreatedAt and getUpdatedAt write expired into their fields, so a later save
 * stores that text.
 */
package base.hubble.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "FreeTrial")
public class FreeTrial extends Model {

    @Column(name = "planId")
    public String planId;

    @Column(name = "status")
    public String status;

    @Column(name = "trialPeriodDays")
    public int trialPeriodDays;

    @Column(name = "createdAt")
    public String createdAt;

    @Column(name = "updatedAt")
    public String updatedAt;

    public FreeTrial() {

    }

    /**
     * A null source leaves the strings null and trialPeriodDays at 0.
     */
    public FreeTrial(base.hubble.subscriptions.FreeTrial serializedFreeTrial) {
        if(serializedFreeTrial != null) {
            planId = serializedFreeTrial.getPlanId();
            status = serializedFreeTrial.getStatus();
            trialPeriodDays = serializedFreeTrial.getTrialPeriodDays();
            createdAt = serializedFreeTrial.getCreatedAt();
            updatedAt = serializedFreeTrial.getUpdatedAt();
        }
    }

	/**
	 * Checks the raw field with a case-sensitive match, so only exactly active counts; null or
	 * Active is inactive.
	 */
	public boolean isActive() {
		return status != null && status.equals("active");
	}

    public String getPlanId() {
        return planId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public String getStatus() {
        return status!=null?status:"expired";
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getTrialPeriodDays() {
        return trialPeriodDays;
    }

    public void setTrialPeriodDays(int trialPeriodDays) {
        this.trialPeriodDays = trialPeriodDays;
    }

    public String getCreatedAt() {
        // Writes the placeholder into the field, so the value no longer reads as unset afterwards.
        if(createdAt==null) {
            createdAt = "expired";
        }
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        if(updatedAt==null) {
            updatedAt = "expired";
        }
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }
}
