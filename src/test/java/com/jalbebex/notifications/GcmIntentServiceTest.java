/*
 * Drives the app's push handling end to end: each test builds a GCM receive broadcast from
 * key/value pairs, lets the receiver start GcmIntentService on the main looper, runs that started
 * intent through a service's onHandleIntent on the test thread, then reads back what was posted
 * from the shadow NotificationManager by id. Server and subscription messages, the event
 * notification (single or stacked), motion pictures and the per-camera copy each have their own
 * id. Every test starts logged in to the StandInHome account, and push() sleeps 2 ms after each
 * push so the millisecond quiet-time check sees time pass between pushes.
 */
package com.jalbebex.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ui.StandInHome.KITCHEN;
import static ui.StandInHome.prefs;
import static ui.StandInHome.server;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import com.calrizo.syvalia.ui.MainActivity;
import com.jalbebex.devicecommunication.DeviceSingleton;
import com.jalbebex.petcam.R;
import com.syvalia.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import base.hubble.Api;
import ui.EventLogFragment;
import ui.StandInHome;

/**
 * Pushes posted as GCM delivers them (to GcmBroadcastReceiver, which starts the service), read back
 * from the posted notifications. The account holds the home's cameras Kitchen and Garden.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInHome.App.class)
public class GcmIntentServiceTest {

    /**
     * Ids the service posts under, as the tests read them back: server and subscription messages,
     * the event notification (one event or a stack of them), and the motion event with its
     * picture.
     */
    private static final int SERVER = 3, EVENT = 4, IMAGE = 5;
    /** The per-camera copy of an event notification: the last five digits of Kitchen's id. */
    private static final int KITCHEN_COPY = 301;

    /**
     * The shadow of this application records the broadcasts sent and services started, which the
     * helpers below read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void logIn() throws Exception {
        // Each test begins logged in, so the pushes below name cameras the account already knows.
        StandInHome.logIn();
    }

    @Test
    public void aMotionEventShowsItsPictureAndOpensTheMotionScreen() throws Exception {
        String code = "AABBCCDDEE01-20240101120000-00001";
        // The event and its image are registered on the server before the push; the next test
        // shows that the picture follows the server's record of the event and not the push's
        // ftp_url.
        server.addEvent(KITCHEN, 4, null, code, server.imageUrl(code + ".jpg"));
        push("mac", KITCHEN, "cameraname", "Kitchen", "alert", "4", "ftp_url", "/events/" + code + ".jpg");

        // Motion events (alert 4) are posted under IMAGE, not under EVENT like the other camera
        // events.
        Notification shown = notification(IMAGE);
        assertEquals("Kitchen", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Motion detected", text(shown));
        // A decoded bitmap with a non-zero height shows the image was fetched and attached as the
        // big picture.
        assertTrue(((Bitmap) shown.extras.getParcelable(Notification.EXTRA_PICTURE)).getHeight() > 0);
        // getSavedIntent unwraps the PendingIntent, so the tap target can be checked and then used
        // to launch the screen.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MotionEventInteractionActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(server.imageUrl(code + ".jpg"), open.getStringExtra("string_imageUrl"));
        // Launching with the very intent the notification holds proves its extras are enough for
        // the motion screen to show the camera's name.
        MotionEventInteractionActivity screen = Robolectric.buildActivity(MotionEventInteractionActivity.class, open).setup().get();
        assertEquals("Kitchen", ((TextView) screen.findViewById(R.id.motion_event_camera_name)).getText().toString());
    }

    @Test
    public void aMotionEventWithoutAPictureAfterOneWithAPictureShowsNone() throws Exception {
        String code = "AABBCCDDEE01-20240101120000-00002", bare = "AABBCCDDEE01-20240101120500-00003";
        server.addEvent(KITCHEN, 4, null, code, server.imageUrl(code + ".jpg"));
        server.addEvent(KITCHEN, 4, null, bare, null);
        // one service takes both pushes, as when the second comes while it still runs
        GcmIntentService service = Robolectric.buildIntentService(GcmIntentService.class).create().get();
        service.onHandleIntent(delivered("mac", KITCHEN, "cameraname", "Kitchen", "alert", "4", "ftp_url", "/events/" + code + ".jpg"));
        // The first push leaves a picture on notification 5.
        assertNotNull(notification(IMAGE).extras.getParcelable(Notification.EXTRA_PICTURE));

        service.onHandleIntent(delivered("mac", KITCHEN, "cameraname", "Kitchen", "alert", "4", "ftp_url", "/events/" + bare + ".jpg"));
        // The second push reposts under the same id 5; the earlier picture must not carry over to
        // it.
        Notification shown = notification(IMAGE);
        assertEquals("Motion detected", text(shown));
        assertNull(shown.extras.getParcelable(Notification.EXTRA_PICTURE));
    }

    @Test
    public void cameraEventsShowTheirTextStackAndOpenTheCameraOrItsEventLog() throws Exception {
        // Each row holds the alert type, an optional val and the expected text; push() drops a
        // null val, so only types 25 and 20 send one, and both put it into the text.
        String[][] events = {{"1", null, "Sound detected"}, {"2", null, "Temperature too high"},
                {"3", null, "Temperature too low"}, {"14", null, "Dog Bark Detected"}, {"15", null, "Fence Breached!"},
                {"16", null, "Low Battery"}, {"25", "Park", "Location:Park"}, {"20", "01.20.00", "Update Available: 01.20.00"}};
        for (String[] event : events) {
            push("mac", KITCHEN, "cameraname", "Kitchen", "alert", event[0], "val", event[1]);
            // Every event also posts a per-camera copy under KITCHEN_COPY, holding the text of the
            // latest event only.
            assertEquals(event[2], text(notification(KITCHEN_COPY)));
            // Only after the first push is notification 4 a single event; each later push turns it
            // into the stack checked below.
            if (event == events[0]) {
                Notification single = notification(EVENT);
                assertEquals("Sound detected", text(single));
                Intent open = shadowOf(single.contentIntent).getSavedIntent();
                assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
                assertEquals(KITCHEN, open.getStringExtra("com.jalbebex.deviceRegistrationId"));
                assertTrue(open.getBooleanExtra("com.jalbebex.goDirectlyToDevice", false));
            }
        }
        // After eight events, notification 4 is an inbox-style stack: the title counts them and
        // each line reads "camera - text" in push order, so lines[5] is the sixth row, Low
        // Battery.
        Notification stacked = notification(EVENT);
        assertEquals("8 new events", stacked.extras.getString(Notification.EXTRA_TITLE));
        CharSequence[] lines = stacked.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(8, lines.length);
        assertEquals("Kitchen - Low Battery", lines[5].toString());

        // Each event push also broadcasts REFRESH_EVENTS_BROADCAST carrying the camera's id, so
        // the count equals the eight pushes.
        int refreshes = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (GcmIntentService.REFRESH_EVENTS_BROADCAST.equals(sent.getAction())) {
                assertEquals(KITCHEN, sent.getStringExtra(GcmIntentService.REFRESH_EVENTS_BROADCAST));
                refreshes++;
            }
        }
        assertEquals(8, refreshes);

        // Unlike the single notification, the stack opens MainActivity to the event log with
        // Kitchen selected; the idle lets the activity's queued work settle before the checks.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(stacked.contentIntent).getSavedIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_view_holder) instanceof EventLogFragment);
        assertEquals(KITCHEN, DeviceSingleton.INSTANCE$.getSelectedDevice().getProfile().registrationId);
    }

    @Test
    public void anEventOfACameraWhoseIdHasFewDigitsGetsItsCopyUnderThoseDigits() throws Exception {
        // A camera whose id holds only the digits 0099; its copy is posted under those digits, 99.
        server.addCamera("CAM0099X", "Shed", "AABBCCDDEE03", "0003", 0, true);
        // get() waits for the device list to reload, so the service knows the new camera when the
        // push arrives.
        DeviceSingleton.INSTANCE$.update(false).get();
        push("mac", "CAM0099X", "cameraname", "Shed", "alert", "1");
        assertEquals("Sound detected", text(notification(99)));
    }

    @Test
    public void anInfoMessageOpensItsLinkAndAPlainOneTheApp() throws Exception {
        // Alert 0 with a url: tapping opens a chooser that wraps a view intent for exactly that
        // url.
        push("alert", "0", "message", "See what is new", "url", server.getBaseUrl() + "/news");
        Notification link = notification(SERVER);
        assertEquals("See what is new", text(link));
        Intent chooser = shadowOf(link.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(server.getBaseUrl() + "/news", view.getDataString());

        // An alert value no other case here uses and no url: the tap falls back to StartActivity.
        push("alert", "999999", "message", "Welcome");
        Notification plain = notification(SERVER);
        assertEquals("Welcome", text(plain));
        assertEquals(StartActivity.class.getName(), shadowOf(plain.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aSubscriptionMessageOpensItsScreenWithTheTranslatedText() throws Exception {
        // No mac and no alert: the subscription fields alone make this kind, whose text combines
        // the plan name, the camera's name found by its registration id, and the day count.
        push("subscription_name", "Premium", "registration_id", KITCHEN, "free_trial_expires_in_x_days", "3");
        Notification shown = notification(SERVER);
        assertEquals("Your Premium free trial for Kitchen ends in 3 days.", text(shown));
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        SubscriptionNotificationActivity screen = Robolectric.buildActivity(SubscriptionNotificationActivity.class, open).setup().get();
        // The subscription screen, launched with the notification's intent, shows the same text
        // the notification does.
        assertEquals(text(shown), ((TextView) screen.findViewById(R.id.subscription_notification_text)).getText().toString());
    }

    @Test
    public void doNotDisturbAndTheQuietTimeHoldEventsBackAndOtherCamerasShowNothing() throws Exception {
        // Do-not-disturb is on and its end lies an hour (3600000 ms) ahead, so the event push
        // posts nothing.
        prefs().edit().putBoolean("is_do_not_disturb_enable", true)
                .putLong("do_not_disturb_remaining_time", System.currentTimeMillis() + 3600000).commit();
        push("mac", KITCHEN, "cameraname", "Kitchen", "alert", "1");
        assertNull(notification(EVENT));

        // With do-not-disturb off, alert 1 posts; alert 2 then comes milliseconds later within a
        // 5-minute quiet time and is held back, so notification 4 keeps alert 1's text.
        prefs().edit().putBoolean("is_do_not_disturb_enable", false).commit();
        push("mac", KITCHEN, "cameraname", "Kitchen", "alert", "1");
        prefs().edit().putInt("com.jalbebex.minutesBetweenNotifications", 5).commit();
        push("mac", KITCHEN, "cameraname", "Kitchen", "alert", "2");
        assertEquals("Sound detected", text(notification(EVENT)));

        // Clearing first makes the count below cover only this push.
        notifications().cancelAll();
        // A mac the account does not have: nothing is posted at all, not even a per-camera copy.
        push("mac", "010003FFFFFF09", "cameraname", "Attic", "alert", "1");
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void dismissingTheEventNotificationClearsTheStoredEvents() throws Exception {
        push("mac", KITCHEN, "cameraname", "Kitchen", "alert", "1");
        push("mac", KITCHEN, "cameraname", "Kitchen", "alert", "2");
        // The delete intent starts the service again; runService picks that start up and handles
        // it.
        notification(EVENT).deleteIntent.send();
        runService();
        // Both the events kept in Api and every posted notification are gone.
        assertEquals(0, Api.getInstance().getAllNotifications().size());
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());

        // After the clear, a new event shows its own text under EVENT again.
        push("mac", KITCHEN, "cameraname", "Kitchen", "alert", "3");
        assertEquals("Temperature too low", text(notification(EVENT)));
    }

    // ---------------------------------------------------------------- pushes and notifications

    /**
     * Posts a push as GCM delivers it, an ordered broadcast of its fields (as strings) to the app's
     * package, and runs the service the receiver started.
     */
    private void push(String... fields) throws Exception {
        // The GCM receive action, with the app's package as its category, as the receiver's filter
        // expects.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        for (int i = 0; i < fields.length; i += 2) {
            // Null values are left out, so a table row can omit a field in place, as the camera
            // events test does.
            if (fields[i + 1] != null) {
                push.putExtra(fields[i], fields[i + 1]);
            }
        }
        app.sendOrderedBroadcast(push, null);
        // The receiver only queues a service start; runService turns it into posted notifications
        // before push returns.
        runService();
        // the quiet time counts from the last notification, in milliseconds
        Thread.sleep(2);
    }

    /** Posts a push as push() does and returns the intent that starts the service with it. */
    private Intent delivered(String... fields) {
        // Unlike push(), every value is put even when null and the service is not run, so one
        // service instance can take several delivered intents.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        for (int i = 0; i < fields.length; i += 2) {
            push.putExtra(fields[i], fields[i + 1]);
        }
        app.sendOrderedBroadcast(push, null);
        // Idling runs the receiver, which queues the service start returned next.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    private void runService() {
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the oldest queued start and fails unless it targets GcmIntentService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // A fresh service per intent, handled on the test thread, so its notifications are posted
        // when this returns.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().get().onHandleIntent(started);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification notification(int id) {
        // Null when nothing is posted under the id, which the do-not-disturb test checks for.
        return shadowOf(notifications()).getNotification(id);
    }

    private static String text(Notification notification) {
        // A missing notification fails here as an assertion rather than as a NullPointerException.
        assertNotNull(notification);
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
