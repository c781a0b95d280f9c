package com.jalbebex.notifications;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

import base.hubble.HubbleNotification;

import com.jalbebex.devicecommunication.Device;
import com.jalbebex.devicecommunication.DeviceSingleton;
import com.jalbebex.petcam.R;

/**
 * Shows a subscription push (opened from its notification, with the push's extras) in the user's
 * words, and closes on OK.
 */
public class SubscriptionNotificationActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subscription_notification);
		((TextView) findViewById(R.id.subscription_notification_text))
				.setText(translateNotification(this, new HubbleNotification(this, getIntent())));
		findViewById(R.id.subscription_notification_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * The text of a push: for a subscription, its plan and camera (by name when the camera is in
	 * the account) and the days a free trial has left; any other push keeps its message.
	 */
	public static String translateNotification(Context context, HubbleNotification notification) {
		String plan = notification.getSubscriptionName();
		if (plan == null) {
			return notification.getMessage();
		}
		String camera = notification.getRegistrationId();
		Device device = DeviceSingleton.INSTANCE$.getDeviceByRegId(camera);
		if (device != null) {
			camera = device.getProfile().getName();
		}
		String days = notification.getFreeTrialExpiresInXDays();
		if (days != null) {
			return context.getString(R.string.free_trial_expires_in_days, plan, camera, days);
		}
		return context.getString(R.string.subscription_changed, plan, camera);
	}
}
