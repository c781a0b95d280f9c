/*
 * Gson-mapped holder for a subscription response: the list of user plans under "plans" and an
 * account token under its own JSON key.
 */
package base.hubble;

import base.hubble.subscriptions.UserSubscription;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SubscriptionWrapper {
    @SerializedName("plans")
    private List<UserSubscription> plans;
    /**
     * Gson leaves either field null when its key is absent from the JSON.
     */
    @SerializedName("recurly_account_token")
    private String recurlyAccountToken;

    public List<UserSubscription> getPlans() {
        return plans;
    }

    public void setPlans(List<UserSubscription> plans) {
        this.plans = plans;
    }

    public String getRecurlyAccountToken() {
        return recurlyAccountToken;
    }

    public void setRecurlyAccountToken(String recurlyAccountToken) {
        this.recurlyAccountToken = recurlyAccountToken;
    }
}
