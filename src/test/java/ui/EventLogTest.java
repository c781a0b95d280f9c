package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ui.StandInHome.GARDEN;
import static ui.StandInHome.KITCHEN;
import static ui.StandInHome.await;
import static ui.StandInHome.server;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrizo.syvalia.ui.MainActivity;
import com.jalbebex.devicecommunication.DeviceSingleton;
import com.jalbebex.notifications.GcmIntentService;
import com.vtech.vtechconnect.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import base.hubble.Api;
import ui.share.SharePackageKt;

/**
 * The event log, opened from the camera list (MainActivity.goToEventLog) for a camera or for the
 * account, against the stand-in server's timeline.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInHome.App.class)
public class EventLogTest {

    /**
     * Token of the account that logIn registers fresh before each test; eventsOnServer needs it to
     * query the server.
     */
    private String token;
    private MainActivity main;
    /**
     * Reassigned by open and again after returning from another fragment, because the log's views
     * are rebuilt then.
     */
    private ListView list;

    @Before
    public void logIn() throws Exception {
        token = StandInHome.logIn();
    }

    @Test
    public void aCamerasLogListsItsEventsWithPicturesAndLoadsMoreOnScrolling() throws Exception {
        // There are 25 kitchen events with pictures. The one garden event must never be counted,
        // so reaching exactly 25 rows shows that the log holds only this camera's events.
        for (int i = 1; i <= 25; i++) {
            server.addEvent(KITCHEN, 4, null, "kitchen" + i, server.imageUrl("kitchen" + i + ".jpg"));
        }
        server.addEvent(GARDEN, 1, null, "garden1", null);
        open(KITCHEN);
        // The first page is at least 10 rows. The assertions tie event type 4 to "Motion
        // detected", and child 1 is the top row under the spacer header.
        await(() -> rows() >= 10 && picturesShown());
        assertEquals("Motion detected", text(1));
        await(() -> {
            // The selection is set again on every await turn, so each newly loaded page is
            // scrolled to its end until the list reaches 25 rows.
            list.setSelection(list.getCount() - 1);
            return rows() == 25;
        });
    }

    @Test
    public void theAccountsLogListsEveryCamerasEventsUnderItsName() throws Exception {
        server.addEvent(KITCHEN, 4, null, "kitchen1", server.imageUrl("kitchen1.jpg"));
        server.addEvent(GARDEN, 1, null, "garden1", null);
        open(null);
        await(() -> rows() == 2);
        // Garden's event was added last and shows on top, so the account log is newest first and
        // prefixes each row with the camera name.
        assertEquals("Garden - Sound detected", text(1));
        assertEquals("Kitchen - Motion detected", text(2));
    }

    @Test
    public void pullingDownOrAPushRefreshReloadsTheList() throws Exception {
        server.addEvent(KITCHEN, 1, null, "kitchen1", null);
        open(KITCHEN);
        await(() -> rows() == 1);

        server.addEvent(KITCHEN, 2, null, "kitchen2", null);
        SwipeRefreshLayout pullable = (SwipeRefreshLayout) main.findViewById(R.id.event_log_swipeview);
        // SwipeRefreshLayout ignores drags while it is refreshing, so the spinner from the first
        // load must finish before the pull.
        await(() -> !pullable.isRefreshing());
        touch(pullable, MotionEvent.ACTION_DOWN, 100, 20);
        // Ten moves of 40 px each drag from y 20 to y 400 before release.
        for (int y = 40; y <= 400; y += 40) {
            touch(pullable, MotionEvent.ACTION_MOVE, 100, y);
        }
        touch(pullable, MotionEvent.ACTION_UP, 100, 400);
        // The spinner shows as soon as the finger lifts, but the reload runs only when
        // spinnerSettled calls the listener.
        assertTrue(pullable.isRefreshing());
        spinnerSettled(pullable);
        await(() -> rows() == 2);
        // The new type 2 event is on top.
        assertEquals("Temperature too high", text(1));

        server.addEvent(KITCHEN, 3, null, "kitchen3", null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(GcmIntentService.REFRESH_EVENTS_BROADCAST)
                .putExtra(GcmIntentService.REFRESH_EVENTS_BROADCAST, KITCHEN));
        // the longer list may first load the new event at its end; the push's reload, a second
        // later, puts it on top
        await(() -> rows() == 3 && "Temperature too low".equals(text(1)));
        assertEquals("Temperature too low", text(1));
    }

    @Test
    public void aSwipedEventIsDeletedOnTheServer() throws Exception {
        server.addEvent(KITCHEN, 1, null, "kitchen1", null);
        server.addEvent(KITCHEN, 2, null, "kitchen2", null);
        open(KITCHEN);
        await(() -> rows() == 2);

        // Swipes the top row, which is kitchen2. The remaining row is type 1, and the server keeps
        // one event.
        swipeAway(1);
        await(() -> rows() == 1 && "Event removed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Sound detected", text(1));
        assertEquals(1, eventsOnServer());
    }

    @Test
    public void aSwipeTheServerCannotTakeIsReported() throws Exception {
        server.addEvent(KITCHEN, 1, null, "kitchen1", null);
        open(KITCHEN);
        await(() -> rows() == 1);

        // With the server stopped, the delete cannot succeed. The row must stay and a failure
        // toast must show.
        server.stop();
        swipeAway(1);
        await(() -> "Failed to remove the event".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, rows());
    }

    @Test
    public void aReloadTheServerCannotAnswerStopsTheSpinnerAndKeepsTheList() throws Exception {
        server.addEvent(KITCHEN, 1, null, "kitchen1", null);
        open(KITCHEN);
        await(() -> rows() == 1);

        SwipeRefreshLayout pullable = (SwipeRefreshLayout) main.findViewById(R.id.event_log_swipeview);
        // Waiting for the first load's spinner to stop here is what lets pullDown's assertTrue
        // show that the pull itself started a refresh.
        await(() -> !pullable.isRefreshing());
        server.stop();
        pullDown(pullable);
        // A failed reload must still clear the spinner, and the list must keep its one row.
        await(() -> !pullable.isRefreshing());
        assertEquals(1, rows());
    }

    @Test
    public void aLogThatStartsEmptyShowsTheEventsOfALaterReload() throws Exception {
        open(KITCHEN);
        View none = main.findViewById(R.id.event_log_noItemsHolder);
        // With no events, the placeholder view shows instead of the list.
        await(() -> none.getVisibility() == View.VISIBLE);

        server.addEvent(KITCHEN, 1, null, "kitchen1", null);
        pushFor(KITCHEN);
        await(() -> rows() == 1);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, none.getVisibility());
    }

    @Test
    public void aPushRefreshesTheLogAfterComingBackToIt() throws Exception {
        server.addEvent(KITCHEN, 1, null, "kitchen1", null);
        open(KITCHEN);
        await(() -> rows() == 1);

        // Replacing the log with a blank fragment and popping back rebuilds its views. The idle
        // after each step runs the fragment transactions.
        main.switchToFragment(new Fragment());
        shadowOf(Looper.getMainLooper()).idle();
        main.getSupportFragmentManager().popBackStack();
        shadowOf(Looper.getMainLooper()).idle();
        list = (ListView) main.findViewById(R.id.event_log_listview);
        await(() -> rows() == 1);

        server.addEvent(KITCHEN, 2, null, "kitchen2", null);
        pushFor(KITCHEN);
        // The push still reloads the log after the return, and the new type 2 event is on top.
        await(() -> rows() == 2 && "Temperature too high".equals(text(1)));
    }

    @Test
    public void selectedEventsAreDeletedTogether() throws Exception {
        for (int i = 1; i <= 3; i++) {
            server.addEvent(KITCHEN, i, null, "kitchen" + i, null);
        }
        open(KITCHEN);
        await(() -> rows() == 3);

        menu(R.id.menu_edit);
        // Children 1 and 3 are kitchen3 and kitchen1, because the header is child 0 and the newest
        // is first. Only kitchen2, type 2, is left.
        list.getChildAt(1).performClick();
        list.getChildAt(3).performClick();
        // The second tap on the edit item ends the selection and deletes the chosen rows.
        menu(R.id.menu_edit);
        await(() -> rows() == 1 && "Events removed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Temperature too high", text(1));
        assertEquals(1, eventsOnServer());
        assertEquals(View.GONE, main.findViewById(R.id.event_log_noItemsHolder).getVisibility());
    }

    @Test
    public void deleteAllAsksFirstAndCancelKeepsTheEvents() throws Exception {
        server.addEvent(KITCHEN, 1, null, "kitchen1", null);
        server.addEvent(GARDEN, 1, null, "garden1", null);
        open(KITCHEN);
        await(() -> rows() == 1);

        menu(R.id.menu_delete_all);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Cancel must close the dialog and leave the row and the server event as they were.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirm.isShowing());
        assertEquals(1, rows());
        assertEquals(1, eventsOnServer());

        menu(R.id.menu_delete_all);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "Events deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, rows());
        // eventsOnServer counts only Kitchen's events, so it reads 0 here even though Garden's
        // event stays on the server.
        assertEquals(0, eventsOnServer());
        assertEquals(View.VISIBLE, main.findViewById(R.id.event_log_noItemsHolder).getVisibility());
    }

    @Test
    public void anEventsPictureOpensFullScreenAndIsShared() throws Exception {
        // Registered under the media store's authority, so the share writes the picture into
        // MediaStoreStandIn, and the test can read back the file behind the shared URI.
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        server.addEvent(KITCHEN, 4, null, "kitchen1", server.imageUrl("kitchen1.jpg"));
        open(KITCHEN);
        await(() -> rows() == 1 && picturesShown());

        list.getChildAt(1).findViewById(R.id.event_log_item_image).performClick();
        final ImageView full = (ImageView) main.findViewById(R.id.eventLog_fullscreenImage);
        final View share = main.findViewById(R.id.eventLog_fullscreenShare);
        await(() -> full.getDrawable() instanceof BitmapDrawable && share.getVisibility() == View.VISIBLE);

        share.performClick();
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The row id in the shared URI leads to the file the share wrote, which must be non-empty.
        assertTrue(media.files.get(ContentUris.parseId(shared)).length() > 0);
        // After sharing, the full-screen view is hidden again.
        assertEquals(View.GONE, full.getVisibility());
    }

    @Test
    public void aFileIsOfferedToOtherAppsAsContentWithNoListedAppInstalled() {
        main = StandInHome.cameraList();
        // The file is never created, because only the chooser intent built for it is checked.
        File clip = new File(Environment.getExternalStorageDirectory(), "clip.flv");
        Intent chooser = SharePackageKt.createShareChooserIntent(clip, main);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream is offered as a content URI, not as a file path.
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    // ---------------------------------------------------------------- the screen, as the user has it

    /** The camera list, then the event log of the camera (or of the account with null). */
    private void open(String registrationId) {
        main = StandInHome.cameraList();
        // A null device opens the account's log. Otherwise the device is looked up by its
        // registration id in DeviceSingleton, which logIn has filled.
        main.goToEventLog(registrationId == null ? null : DeviceSingleton.INSTANCE$.getDeviceByRegId(registrationId));
        // Runs the fragment transaction so that the log's ListView exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        list = (ListView) main.findViewById(R.id.event_log_listview);
    }

    private int rows() {
        // The count excludes the spacer header, so an empty log gives 0. A list with no adapter
        // yet also gives 0.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    /** The text of the shown row at child index i (the spacer header is child 0 at the top). */
    private String text(int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.event_log_item_text)).getText().toString();
    }

    private boolean picturesShown() {
        // Starts at child 1 to skip the header, and checks only the rows currently laid out.
        for (int i = 1; i < list.getChildCount(); i++) {
            ImageView image = (ImageView) list.getChildAt(i).findViewById(R.id.event_log_item_image);
            if (!(image.getDrawable() instanceof BitmapDrawable)) {
                return false;
            }
        }
        // An empty list returns false instead of passing because there were no rows to check.
        return list.getChildCount() > 1;
    }

    /** Taps the action bar item, as the user does. */
    private void menu(int id) {
        // The log's menu items sit on the appcompat action bar Toolbar, so the test taps them
        // there.
        Toolbar bar = (Toolbar) main.findViewById(android.support.v7.appcompat.R.id.action_bar);
        bar.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the shown row at child index i to the right, starting beside its picture. */
    private void swipeAway(int i) {
        View row = list.getChildAt(i);
        // The vertical middle of the row, so the drag stays within it.
        int y = row.getTop() + row.getHeight() / 2;
        touch(list, MotionEvent.ACTION_DOWN, 150, y);
        // The first move of 30 px starts the drag, and the second carries the row to x 400 before
        // release.
        touch(list, MotionEvent.ACTION_MOVE, 180, y);
        touch(list, MotionEvent.ACTION_MOVE, 400, y);
        touch(list, MotionEvent.ACTION_UP, 400, y);
    }

    /** Drags the list down from its top and lets go, as the user asks for a reload. */
    private static void pullDown(SwipeRefreshLayout pullable) throws Exception {
        touch(pullable, MotionEvent.ACTION_DOWN, 100, 20);
        for (int y = 40; y <= 400; y += 40) {
            touch(pullable, MotionEvent.ACTION_MOVE, 100, y);
        }
        touch(pullable, MotionEvent.ACTION_UP, 100, 400);
        assertTrue(pullable.isRefreshing());
        spinnerSettled(pullable);
    }

    /** The push's broadcast that the camera has a new event. */
    private static void pushFor(String registrationId) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(GcmIntentService.REFRESH_EVENTS_BROADCAST)
                .putExtra(GcmIntentService.REFRESH_EVENTS_BROADCAST, registrationId));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, and metaState is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled after dispatch, and then the clock moves 16 ms, about one frame,
        // so animations and delayed callbacks advance with each touch.
        event.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** The phone's media store, as far as sharing a picture uses it: a file per row, no thumbnails. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Maps each row id to its file. Each id comes from the map's size plus one, so the first
         * insert gets id 1.
         */
        final Map<Long, File> files = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = files.size() + 1;
            // The file is only named here; openFile creates or reads it according to the mode the
            // caller asks for.
            files.put(id, new File(getContext().getCacheDir(), "media" + id));
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(files.get(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Returns 1 if the id had a file and 0 if it did not.
            return files.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * The spinner's settling animation, whose end tells the listener, is a view animation that
     * runs only as frames are drawn, which Robolectric does not do: its end is played here.
     */
    private static void spinnerSettled(SwipeRefreshLayout layout) throws Exception {
        // SwipeRefreshLayout keeps its listener in the private field mListener, reached by
        // reflection. If the library renames the field, this throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private int eventsOnServer() {
        // Counts only Kitchen's events on the server, using the test's token, as a check that is
        // independent of the list.
        return Api.getInstance().getService().getTimelineEventsForDevice(KITCHEN, token, null, null, null, 1, 100)
                .getData().getEvents().size();
    }
}
