/*
 * Turns incoming push intents into Android notifications, one intent at a time on the
 * IntentService worker thread. onHandleIntent sorts each intent into a push message, a
 * subscription notice or a dismissal. It loads settings, the API key and the device list through
 * initializeVariables before passing messages on. handleMessage then routes a message to the
 * server/URL, simple, motion or event notification builders. The builders share fields set earlier
 * in the same intent: the preferences, the manager, the key, the stored message list and the
 * motion image URL. So the setup and save steps must run before any builder reads them.
 */
package com.jalbebex.notifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;

import base.hubble.Api;
import base.hubble.HubbleNotification;
import base.hubble.meapi.Device;
import base.hubble.meapi.device.GetTimelineEventsResponse;

import com.syvalia.StartActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jalbebex.devicecommunication.DeviceSingleton;
import com.jalbebex.petcam.R;
import com.calrizo.syvalia.ui.Global;
import com.calrizo.syvalia.ui.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Fields here are reset or reloaded for each message rather than kept between intents, since every
 * handling path calls initializeVariables or assigns them before use.
 */
public class GcmIntentService extends IntentService {

	/**
	 * Assigned in initializeVariables and again in handleMessage; each notify call goes through
	 * it, so no builder may run before one of those.
	 */
	private NotificationManager mNotificationManager;
	private final static int SIMPLE_NOTIFICATION = 2;
	/**
	 * Id shared by simple, URL and subscription notifications, so a newer one of these replaces
	 * the one already shown.
	 */
	private final static int SERVER_NOTIFICATION = 3;
	/**
	 * Id for the grouped event summary; it is also the request code of its dismiss PendingIntent.
	 */
	private final static int EVENT_NOTIFICATION = 4;
	/**
	 * Id used for motion notifications, so each motion alert replaces the previous one.
	 */
	private final static int IMAGE_NOTIFICATION = 5;
	SharedPreferences mSharedPreferences;

	/**
	 * Holds the last timeline lookup made by sendMotionNotification.
	 */
	GetTimelineEventsResponse timelineResponse;
	/**
	 * Set by sendMotionNotification and read by createMotionEventNotification; null means the
	 * motion notification is shown without a picture.
	 */
	private String bitmapURL;

	/**
	 * Messages compiled for the inbox style notification.
	 */
	private List<String> eventMessages;

	private static final String TAG = "GcmIntentService";
	/**
	 * Used both as the broadcast action and as the extra key that carries the device registration
	 * id of the new event.
	 */
	public static final String REFRESH_EVENTS_BROADCAST = "com.jalbebex.refreshEventList";
	/**
	 * Loaded per message in initializeVariables; null stops handleMessage from posting anything.
	 */
	private String apiKey;

	public GcmIntentService() {
		// IntentService uses this name for its worker thread.
		super("GcmIntentService"+"-"+"Service");
	}

	@Override
	public final void onHandleIntent(Intent intent) {
		Bundle extras = null;
		GoogleCloudMessaging gcm = null;
		String messageType = null;

		// A null intent does nothing, and the wake lock step is skipped with it.
		if (intent != null) {
			extras = intent.getExtras();
			gcm = GoogleCloudMessaging.getInstance(this);
			messageType = gcm.getMessageType(intent);

			if (!extras.isEmpty()) { // has effect of unparcelling the Bundle
				// Only real push messages and subscription notices load settings; the dismissal
				// branch just clears the stored notifications.
				if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
					Log.d(TAG, "Handling GCM Notification");
					initializeVariables();
					handleMessage(intent);
				} else if (extras.containsKey("subscription_name")) {
					Log.d(TAG, "Sending server notification");
					initializeVariables();
					sendServerNotification(intent, new HubbleNotification(this, intent));
				} else if (extras.containsKey("com.jalbebex.onNotificationDismiss")) {
					Log.d(TAG, "Notification Dismissed");
					Api.getInstance().deleteAllNotifications();
				}
			} else {
				// Empty bundle
			}
			// Runs after every branch, including the empty bundle, so the wake lock is released
			// even when nothing is shown.
			GcmBroadcastReceiver.completeWakefulIntent(intent); // To allow any wakelock held by the GcmBroadcastReceiver to release
		}

	}

	private void initializeVariables() {
		// Notification throttling, quiet time and sound/vibrate choices all read this store.
		mSharedPreferences = getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE);
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		Context mContext = getApplicationContext();
		apiKey = Global.getApiKey(mContext);
		if(apiKey != null){
			// Device lookups in isCameraAvailableInAccount depend on this init, so without a key
			// no camera check is possible.
			DeviceSingleton.INSTANCE$.init(apiKey, mContext);
		}
	}

	private void handleMessage(Intent intent) {

		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		HubbleNotification notification = new HubbleNotification(this, intent);

		// Without an API key no notification of any kind is posted.
		if (apiKey != null) {
			 // Subscription notices are checked first and skip both the account check and the
			 // quiet time check.
			 if (notification.isSubscriptionNotification()) {
				sendServerNotification(intent, notification);
			} else if (notification.isValid()) {
				// Matching either the registration id or the name is enough; a camera no longer in
				// the account gets nothing.
				if ( isCameraAvailableInAccount( notification.getDeviceRegistrationId(),notification.getDeviceName()) ){
					handleValidMessage(intent, notification);
				}
			} else if (notification.getEventType() == HubbleNotification.ALERT_TYPE_INFO || notification.getEventType() == HubbleNotification.ALERT_TYPE_SERVER_INFO) {
					sendSimpleMessage( notification);
			} else {
				// Invalid notification.
			}

		} else {
			// API Key is null.
		}

	}

	private boolean shouldShowMessage() {
		// Default is one second ago, so a first message is not held back.
		long lastNotification = mSharedPreferences.getLong(
				"com.jalbebex.lastNotificationTime",
				DateTime.now().getMillis() - 1000);
		// Minimum gap after the last shown event; 0 means no gap.
		int minutesBetweenNotifications = mSharedPreferences.getInt(
				"com.jalbebex.minutesBetweenNotifications", 0);
		boolean shouldShowNotifications = mSharedPreferences.getBoolean("com.jalbebex.shouldHaveNotifications", true);

		boolean isDoNotDistrubEnabled = mSharedPreferences.getBoolean("is_do_not_disturb_enable",
				false);
		// With quiet time off this value is a day in the past, so the quiet time test below can
		// never block.
		long DoNotDistrubEnabledTime = DateTime.now().minusDays(1).getMillis();
		if (isDoNotDistrubEnabled) {
			// When enabled, the stored value is treated as the moment quiet time ends.
			DoNotDistrubEnabledTime = mSharedPreferences.getLong("do_not_disturb_remaining_time",
					DateTime.now().getMillis());

		}

		DateTime lastNotificationDateTime = new DateTime(lastNotification);
		boolean ret = false;
		// All three must hold: notifications on, the gap passed and quiet time over. Example: last
		// shown at 12:00 with a 5 minute gap, so a message at 12:03 is dropped and one at 12:06 is
		// shown.
		if (shouldShowNotifications && DateTime.now().isAfter(lastNotificationDateTime.plusMinutes(minutesBetweenNotifications))
				&& (!isDoNotDistrubEnabled || DateTime.now().isAfter(new DateTime(DoNotDistrubEnabledTime)))) {
			ret = true;
		}
		return ret;
	}

	private void handleValidMessage(Intent intent, HubbleNotification notification) {
		if (shouldShowMessage()) {
			final int eventCode;

			eventCode = notification.getEventType();
			// Saving comes before reading the list so that eventMessages already includes this
			// event when sendEventNotification counts it.
			Api.getInstance().saveNotification(notification, getEventTypeStringFromCode( notification ) );

			eventMessages = Api.getInstance().getAllNotifications();
			Intent mIntent = new Intent(REFRESH_EVENTS_BROADCAST);
			mIntent.putExtra(REFRESH_EVENTS_BROADCAST, notification.getDeviceRegistrationId());
			// Sent before the notification is built so an open event list can reload for this
			// device.
			sendBroadcast(mIntent);
			if (eventCode == HubbleNotification.ALERT_TYPE_INFO || eventCode == HubbleNotification.ALERT_TYPE_SERVER_INFO) {
				sendServerNotification(intent, notification);
			} else if (eventCode == HubbleNotification.ALERT_TYPE_MOTION_ON) {
				sendMotionNotification(notification);
			}  else {
				sendEventNotification(notification);
			}

			// Stored only after a notification was sent, which starts the next throttle gap.
			mSharedPreferences.edit().putLong("com.jalbebex.lastNotificationTime", DateTime.now().getMillis()).apply();
		} else {
			// Notification is set to be not shown as per user settings
		}
	}

	private void sendSimpleMessage(HubbleNotification notification) {

		// A null notification posts nothing.
		if(notification != null) {

			int icon = R.drawable.ic_stat_notification;

			String contentTitle = getString(R.string.app_brand_application_name);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
			mBuilder.setAutoCancel(true)
					.setSmallIcon(icon)
					.setContentTitle(contentTitle)
					.setColor(getResources().getColor(R.color.app_theme_color))
					.setContentText(notification.getMessage());

			String myUrl = notification.getServerUrl();

			// A message with a server URL opens through the app chooser; otherwise tapping opens
			// the start screen.
			if (myUrl != null) {
				handleUrlNotification(notification, myUrl, mBuilder);
			} else {
				Intent notificationIntent = new Intent(this, StartActivity.class);
				PendingIntent contentIntent = PendingIntent.getActivity(this, 1003, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				mBuilder.setContentIntent(contentIntent);
				mNotificationManager.notify(SERVER_NOTIFICATION, mBuilder.build());

			}
		}

	}

		private void sendServerNotification(Intent intent, HubbleNotification notification) {

			int icon = R.drawable.ic_stat_notification;

			// The message text is used as the link target here, falling back to a fixed portal
			// address when absent.
			String myUrl = notification.getMessage();
			if (myUrl == null) {
				myUrl = "http://camera-portal.example";
			}
			final String contentTitle = getString(R.string.app_brand_application_name);

			// The text shown is the translated form of the notice, not the raw message used as the
			// URL.
			final String translatedMessage = SubscriptionNotificationActivity.translateNotification(this, notification);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(icon)
					.setContentTitle(contentTitle)
					.setContentText(translatedMessage);

			// Subscription notices open the in-app screen with the original extras; all others
			// open the URL.
			if(notification.getSubscriptionName() != null) {
				startSubscriptionNotificationActivity(intent, mBuilder);
			} else {
				handleUrlNotification(notification, myUrl, mBuilder);
			}
		}

		private void handleUrlNotification(HubbleNotification notification, String myUrl, NotificationCompat.Builder mBuilder) {
			Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(myUrl));
			// Keeps stopped apps out of the match list for the view intent.
			notificationIntent.setFlags(Intent.FLAG_EXCLUDE_STOPPED_PACKAGES);
			notificationIntent.putExtra("string_DeviceMac", notification.getDeviceRegistrationId());
			String title = getResources().getString(R.string.select);
			Intent openInChooser = Intent.createChooser(notificationIntent, title);

			// FLAG_UPDATE_CURRENT makes a reused PendingIntent take this chooser's newest extras,
			// such as the device id.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 1000, openInChooser, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(contentIntent);
			mBuilder.setAutoCancel(true);
			mNotificationManager.notify(SERVER_NOTIFICATION, mBuilder.build());
		}

		private void startSubscriptionNotificationActivity(Intent intent, NotificationCompat.Builder mBuilder) {
			Intent notificationIntent = new Intent(this, SubscriptionNotificationActivity.class);
			// Copies every push extra so the activity can rebuild the same notice.
			notificationIntent.putExtras(intent.getExtras());
			PendingIntent contentIntent = PendingIntent.getActivity(this, 1000, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(contentIntent);
			mBuilder.setAutoCancel(true);
			mNotificationManager.notify(SERVER_NOTIFICATION, mBuilder.build());
		}

		private void sendMotionNotification(HubbleNotification notification) {

			Notification motion_notification = null;

			Intent notificationIntent = new Intent(this, MotionEventInteractionActivity.class);
			notificationIntent.putExtra("string_DeviceMac", notification.getDeviceRegistrationId());
			notificationIntent.putExtra("string_EventCode", notification.getEventCode());
			notificationIntent.putExtra("string_CameraName", notification.getDeviceName());

			// Cleared first so an image from an earlier motion alert never reaches this one.
			bitmapURL = null;
			try {
				// Fetches the newest timeline entry for this event code; only the first event's
				// first data item is used.
				timelineResponse = Device.getTimelineEvents(apiKey, notification.getDeviceRegistrationId(),
						null, notification.getEventCode(), "4", 1, -1);

				if (null != timelineResponse) {
					// Any status other than 200, no events or no data leaves the URL null and the
					// notification text-only.
					if (timelineResponse.getStatus() == 200 && timelineResponse.getEvents().length > 0) {
						if (timelineResponse.getEvents()[0].getData().length > 0) {

							bitmapURL = timelineResponse.getEvents()[0].getData()[0].getImage();

							notificationIntent.putExtra("string_imageUrl", bitmapURL);
						}

					}
				}


			} catch (Exception e) {
				e.printStackTrace();
			}

			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 1004, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			try {
				motion_notification = createMotionEventNotification(notification, contentIntent);
				// Sound follows the setting even during a call, unlike vibration below.
				boolean playSound = checkPreference("bool_notify_by_sound");
				if (playSound) {
					motion_notification.defaults |= Notification.DEFAULT_SOUND;
				}
				boolean vibrate = checkPreference("bool_notify_by_vibrate");
				if (vibrate) {
					boolean personOnACall = checkIfPersonIsOnACall();
					boolean showOnCall = checkPreference("bool_notify_on_call");
					Context context = getApplicationContext();
					// During a call the phone is vibrated directly for 500 ms only if the on-call
					// setting allows; not on a call, the default vibration is used.
					if (personOnACall && showOnCall) {
						Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
						v.vibrate(500);
						motion_notification.defaults |= Notification.DEFAULT_VIBRATE;
					} else if (!personOnACall) {
						motion_notification.defaults |= Notification.DEFAULT_VIBRATE;
					}

				}
				// If building or posting throws, the catch below ends the method and no motion
				// notification is posted.
				this.mNotificationManager.notify(IMAGE_NOTIFICATION, motion_notification);
			} catch (Exception e) {

			}

		}

		private boolean checkIfPersonIsOnACall() {
			AudioManager audio = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			// Only MODE_IN_CALL counts; other audio modes are treated as not on a call.
			return audio.getMode() == AudioManager.MODE_IN_CALL;
		}

		private boolean checkPreference(String sharedPreferenceName) {
			// A missing key reads as true, so sound, vibration and on-call alerts are on until the
			// user turns them off.
			boolean defaultFlag = true;
			boolean isOptionSelected = false;
			// A blank key, or preferences not yet loaded, gives false.
			if (sharedPreferenceName == null || sharedPreferenceName.trim().isEmpty()) {
				// null key passed
			} else {
				if (mSharedPreferences != null) {
					isOptionSelected = mSharedPreferences.getBoolean(sharedPreferenceName, defaultFlag);
				}
			}

			return isOptionSelected;
		}

		private void sendEventNotification(HubbleNotification notification) {

			final int eventCode = notification.getEventType();
			final String deviceRegistrationId = notification.getDeviceRegistrationId();
			// Inbox summary text: the stored portal user id, or the app name when none is stored.
			final String contentText = mSharedPreferences.getString("string_PortalUsrId", getString(R.string.app_brand_application_name));

			String contentTitle;
			// Creating intent for actual notification delivery.
			Intent notificationIntent = new Intent(this, MainActivity.class);
			notificationIntent.putExtra("com.jalbebex.deviceRegistrationId", deviceRegistrationId);
			// One stored event opens its device directly; more than one opens the event log.
			if (eventMessages.size() == 1) {
				notificationIntent.putExtra("com.jalbebex.goDirectlyToDevice", true);
			} else {
				notificationIntent.putExtra("com.jalbebex.goDirectlyToEventLog", true);
			}
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code 1000 plus the event type keeps one PendingIntent per type;
			// FLAG_UPDATE_CURRENT lets a later event of that type replace its device id.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 1000 + eventCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// Creating a notification for the server with intent for notification delivery.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
				builder.setSmallIcon(R.drawable.ic_stat_notification)
				.setAutoCancel(true)
				.setContentIntent(contentIntent)
				.setColor(getResources().getColor(R.color.app_theme_color))
				.setDeleteIntent(createOnDismissedIntent(getApplicationContext(),EVENT_NOTIFICATION));

		// With one stored event the notification names the camera and event; otherwise it lists
		// every stored message.
		if (eventMessages.size() == 1 || ("" + eventMessages.size()).trim().isEmpty()) { // Custom message.

			builder.setAutoCancel(true)
					.setContentTitle(notification.getDeviceName())
					.setContentText(getEventTypeStringFromCode(notification))
					.setGroupSummary(true);

		} else {
			// Example: 3 stored messages give a title built from the count 3 in the
			// blank_new_events string.
			contentTitle = String.format(getString(R.string.blank_new_events), eventMessages.size());
			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

			inboxStyle.setBigContentTitle(contentTitle);

			for (String msg : eventMessages) {
				// Stored messages may hold HTML markup, which is rendered rather than shown as
				// tags.
				inboxStyle.addLine(Html.fromHtml(msg));
			}


			builder.setContentTitle(String.format(contentTitle, eventMessages.size()))
					.setContentText(contentText)
					.setStyle(inboxStyle)
					.setGroupSummary(true);
		}
		// The wearable notification uses the same group, so it and this summary are grouped
		// together.
		builder.setGroup(getString(R.string.app_brand));

			try {
				Notification eventNotification = builder.build();
				boolean playSound = checkPreference("bool_notify_by_sound");
				if (playSound) {
					// Unlike motion alerts, sound here also depends on the call state: on a call
					// it plays only if the on-call setting allows.
					boolean personOnACall = checkIfPersonIsOnACall();
					boolean showOnCall = checkPreference("bool_notify_on_call");
					if (personOnACall && showOnCall) {
						eventNotification.defaults |= Notification.DEFAULT_SOUND;
					} else if (!personOnACall) {
						eventNotification.defaults |= Notification.DEFAULT_SOUND;
					}
				}
				boolean vibrate = checkPreference("bool_notify_by_vibrate");
				if (vibrate) {
					boolean personOnACall = checkIfPersonIsOnACall();
					boolean showOnCall = checkPreference("bool_notify_on_call");
					Context context = getApplicationContext();
					if (personOnACall && showOnCall) {
						Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
						v.vibrate(500);
						eventNotification.defaults |= Notification.DEFAULT_VIBRATE;
					} else if (!personOnACall) {
						eventNotification.defaults |= Notification.DEFAULT_VIBRATE;
					}

				}

				// All event alerts share one id, so this summary replaces the previous one instead
				// of stacking.
				mNotificationManager.notify(EVENT_NOTIFICATION, eventNotification);
			} catch (Exception e) {

			}

			// The per-camera wearable copy is posted only on Lollipop and later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				sendWearableEventNotification(notification, contentIntent);
			}
		}

		private void sendWearableEventNotification(HubbleNotification notification, PendingIntent contentIntent) {
			Notification wearableNotification =
					new NotificationCompat.Builder(this)
							.setSmallIcon(R.drawable.ic_stat_notification)
							.setAutoCancel(true)
							.setContentTitle(notification.getDeviceName())
							.setContentText(getEventTypeStringFromCode(notification))
							.setContentIntent(contentIntent)
							.setColor(getResources().getColor(R.color.app_theme_color))
							.setGroup(getString(R.string.app_brand))
							.setDeleteIntent(createOnDismissedIntent(getApplicationContext(),EVENT_NOTIFICATION))
							.build();

			String notificationId ="123456789";

			// Requiring at least one digit keeps the string non-empty after the non-digits are
			// removed.
			if(notification.getDeviceRegistrationId()!=null && notification.getDeviceRegistrationId().matches(".*\\d.*")){

				 notificationId = notification.getDeviceRegistrationId().replaceAll("\\D+", "");
			}
			// The id comes from the last five digits of the registration id. For example,
			// "AB12345678" becomes "12345678", then "45678", which gives id 45678; with fewer digits
			// all of them are used. The fallback "123456789" (also for an id without digits) gives
			// 56789.
			notificationId = notificationId.substring(Math.max(0, notificationId.length()-5));   // getting last 5 digits

			// At most five digits, so the value is at most 99999 and always parses; each camera
			// gets its own id here, apart from EVENT_NOTIFICATION.
			mNotificationManager.notify(Integer.valueOf(notificationId), wearableNotification);
		}
	private PendingIntent createOnDismissedIntent(Context context, int notificationId) {
		Intent intent = new Intent(context, GcmBroadcastReceiver.class);
		intent.putExtra("com.jalbebex.onNotificationDismiss", notificationId);

		// The request code equals the notification id, so each id has its own delete
		// PendingIntent.
		return PendingIntent.getBroadcast(context.getApplicationContext(),
						notificationId, intent, 0);
	}

		private Notification createMotionEventNotification(HubbleNotification notify, PendingIntent pendingIntent) {
			String cameraName = notify.getDeviceName();
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
			notificationBuilder.setAutoCancel(true);
			notificationBuilder.setSmallIcon(R.drawable.ic_stat_notification);
			// The ticker and the texts below each call getEventTypeStringFromCode, so any
			// broadcast it sends goes out again on every call.
			notificationBuilder.setTicker(getEventTypeStringFromCode(notify) + " on " + cameraName);
			//if the image url is not in the attribute then set only small image
			if (bitmapURL != null) {
				// Downloads on the worker thread; a null result still gives a BigPictureStyle,
				// just without an image.
				Bitmap bitmap = getBitmapFromURL(bitmapURL);
				NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle()
						.bigPicture(bitmap)
						.setBigContentTitle(cameraName)
						.setSummaryText(getEventTypeStringFromCode(notify));
				// On wearables only the picture is shown as the background.
				notificationBuilder.setStyle(style).extend(new NotificationCompat.WearableExtender().setHintShowBackgroundOnly(true));
			}
			notificationBuilder.setContentTitle(cameraName);
			notificationBuilder.setContentText(getEventTypeStringFromCode(notify));
			notificationBuilder.setContentIntent(pendingIntent);
			return notificationBuilder.build();
		}

		/**
		 * Returns null on any IOException, such as a bad URL or a failed connection.
		 */
		public Bitmap getBitmapFromURL(String strURL) {

			try {

				URL url = new URL(strURL);

				HttpURLConnection connection = (HttpURLConnection) url.openConnection();

				connection.setDoInput(true);

				connection.connect();

				InputStream input = connection.getInputStream();

				BitmapFactory.Options options = new BitmapFactory.Options();

				// First pass only reads the image bounds to pick a sample size
				options.inJustDecodeBounds = true;

				// This pass only fills outWidth and outHeight; it reads the stream but returns no
				// pixels, so the image must be fetched a second time.
				Bitmap bitmap = BitmapFactory.decodeStream(input,null,options);

				options.inSampleSize = calculateInSampleSize(options, 200);


				connection.disconnect();

				// A new connection is needed because the first stream was already read by the
				// bounds pass.
				connection = (HttpURLConnection) url.openConnection();

				input = connection.getInputStream();

				options.inJustDecodeBounds = false;

				// The second decode uses the sample size, so the image comes back scaled down to a
				// height near 200.
				bitmap = BitmapFactory.decodeStream(input, null, options);

				return bitmap;

			} catch (IOException e) {
				return null;
			}

		}

	/**
	 * Finds the smallest power of two that brings the height to reqHeight or below. Example:
	 * height 900 with reqHeight 200 gives 900, 450, 225 and then 112, so 8. Heights of 200 or
	 * less, including 0 when bounds could not be read, give 1.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int reqHeight) {
		final int height = options.outHeight;
		int inSampleSize = 1;
		if(height > reqHeight) {
			while((height / inSampleSize) > reqHeight) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}


	public String getEventTypeStringFromCode(HubbleNotification notification ) {
		// Unlisted event types fall back to the generic alert text.
		String notificationMessage = getString(R.string.alert);
		int eventTypeCode = notification.getEventType();
		if (eventTypeCode == HubbleNotification.ALERT_TYPE_SOUND) {
			notificationMessage = getString(R.string.sound_detected);
		} else if (eventTypeCode == HubbleNotification.ALERT_TYPE_TEMP_HI) {
			notificationMessage = getString(R.string.temperature_to_high);
		} else if (eventTypeCode == HubbleNotification.ALERT_TYPE_TEMP_LO) {
			notificationMessage = getString(R.string.temperature_to_low);
		} else if (eventTypeCode == HubbleNotification.ALERT_TYPE_MOTION_ON) {
			notificationMessage = getString(R.string.motion_detected);
		} else if (eventTypeCode == HubbleNotification.ALERT_TYPE_INFO) {
			notificationMessage = getString(R.string.info);
		} else if (eventTypeCode == HubbleNotification.ALERT_TYPE_SERVER_INFO) {
			notificationMessage = getString(R.string.info);
		} else if(eventTypeCode==HubbleNotification.ALERT_TYPE_DELETE_CAM){
			notificationMessage = "Has been remove to your account";
		}

		else if(eventTypeCode==HubbleNotification.ALERT_TYPE_DOG_BARKED){
            notificationMessage = "Dog Bark Detected";

		}else if(eventTypeCode==HubbleNotification.ALERT_TYPE_FENCE_BREACH){
            notificationMessage = "Fence Breached!";
			// Fence breach, location and firmware events also tell local listeners through
			// LocalBroadcastManager each time the text is requested.
			Intent intent = new Intent("notification_breach");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		}else if(eventTypeCode==HubbleNotification.ALERT_TYPE_LOW_BATTERY){
            notificationMessage = "Low Battery";
		}
		else if (eventTypeCode == HubbleNotification.ALERT_TYPE_NOTIF_LOCATION){
			// For location and firmware update the text comes from the notification's own value
			// with a prefix, so a null value gives a string ending in "null".
			notificationMessage = notification.getNotifValue();
			Intent intent = new Intent("notification_location");
			intent.putExtra("location",notification.getNotifValue());
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			notificationMessage = "Location:"+ notificationMessage;
		} else if (eventTypeCode == HubbleNotification.ALERT_TYPE_NOTIF_FIRMWARE_UPDATE){
			notificationMessage = notification.getNotifValue();
			Intent intent = new Intent("Firmware_update");
			intent.putExtra("Update",notification.getNotifValue());
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			notificationMessage = "Update Available: "+ notificationMessage;
		}
		return notificationMessage;
	}

	private boolean isCameraAvailableInAccount(String cameraId, String cameraName) {
		boolean ret = false;
		boolean flag_byRegId = false; // if camera is found byRegId
		boolean flag_byName = false; // if camera is found by name

		try {
			// Both lookups are made even when the first one already matched.
			if (DeviceSingleton.INSTANCE$.getDeviceByRegId(cameraId) != null) {
				flag_byRegId = true;
			}

			if (DeviceSingleton.INSTANCE$.getDeviceByName(cameraName) != null) {
				flag_byName = true;
			}

			if (flag_byRegId || flag_byName) {
				ret = true;
			}

		} catch (Exception e) {
			// Exception thrown
		}
		return ret;
	}

}
