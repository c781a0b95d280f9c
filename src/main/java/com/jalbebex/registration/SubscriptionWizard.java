/*
 * Turns the questions and outcomes a SubscriptionRequestor raises into dialogs over one activity.
 * The two ask methods build the question text and pass it, with the promise, to ask, which
 * completes the promise from the user's choice. The notify methods build a message and pass it to
 * notice, which shows it with a single OK button. In ask, each way the dialog can close (Yes, No
 * or cancel) sets the promise, and so does a finishing activity, which gets no dialog at all.
 */
package com.jalbebex.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.common.util.concurrent.SettableFuture;
import com.jalbebex.devicecommunication.Device;
import com.jalbebex.petcam.R;

import base.hubble.database.DeviceProfile;
import base.hubble.subscriptions.DeviceSubscription;
import base.hubble.subscriptions.SubscriptionRequestor;

/**
 * The motion video recording check as the user sees it: asks whether to start the free trial or
 * use a plan, and tells how the check ended, each in a dialog over the given activity. A question
 * that cannot be shown, or is dismissed, is answered no.
 */
public class SubscriptionWizard extends SubscriptionRequestor {

    /**
     * Owns the dialogs and supplies their strings; whether it is finishing decides if anything is
     * shown.
     */
    private final Activity activity;

    /**
     * apiKey and device go straight to SubscriptionRequestor; this class keeps only the activity.
     */
    public SubscriptionWizard(String apiKey, Activity activity, Device device) {
        super(apiKey, device);
        this.activity = activity;
    }

    @Override
    public void askToApplyFreeTrial(SettableFuture<Boolean> promise) {
        ask(activity.getString(R.string.subscription_free_trial_question, getDevice().getProfile().getName()), promise);
    }

    @Override
    public void askToApplySubscription(DeviceSubscription subscription, SettableFuture<Boolean> promise) {
        ask(activity.getString(R.string.subscription_apply_question, subscription.getPlanId(), getDevice().getProfile().getName()), promise);
    }

    @Override
    public void notifyFreeTrialApplied(DeviceProfile profile) {
        notice(activity.getString(R.string.subscription_free_trial_applied, profile.getName()));
    }

    @Override
    public void notifyFreeTrialNotApplied(DeviceProfile profile, String errorMessage) {
        String message = activity.getString(R.string.subscription_free_trial_not_applied, profile.getName());
        // A non-null error is appended on its own line under the localized text; with null, only
        // the text is shown.
        notice(errorMessage == null ? message : message + "\n" + errorMessage);
    }

    @Override
    public void notifySubscriptionApplied(DeviceProfile profile, DeviceSubscription subscription) {
        notice(activity.getString(R.string.subscription_applied, subscription.getPlanId(), profile.getName()));
    }

    @Override
    public void notifySubscriptionNotApplied(DeviceProfile profile) {
        notice(activity.getString(R.string.subscription_not_applied, profile.getName()));
    }

    @Override
    public void notifyNoSubscriptionAndNoFreeTrial(DeviceProfile profile) {
        notice(activity.getString(R.string.subscription_none, profile.getName()));
    }

    @Override
    public void notifySubscriptionExpired(DeviceSubscription subscription) {
        notice(activity.getString(R.string.subscription_expired, subscription.getPlanId()));
    }

    /**
     * A finishing activity cannot host a dialog, so the answer is false at once rather than a
     * promise that is never set.
     */
    private void ask(String question, final SettableFuture<Boolean> promise) {
        if (activity.isFinishing()) {
            promise.set(false);
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.motion_video_recording)
                .setMessage(question)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        promise.set(true);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        promise.set(false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling, e.g. with Back, counts as no, so the promise is still
                        // completed without a button press.
                        promise.set(false);
                    }
                })
                .show();
    }

    /**
     * There is no result to report here, so a finishing activity simply drops the message; OK has
     * no listener and only closes the dialog.
     */
    private void notice(String message) {
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.motion_video_recording)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
