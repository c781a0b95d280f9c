/*
 * Drives the app's camera screens under Robolectric against one shared StandInServer and two
 * StandInCamera instances, all built once by server(), which App calls before the application
 * initialises so the app's server setting points at them. Each test logs in and taps a camera row
 * through open(), then works the player, the Gprs screen or the media library, and checks what
 * reached the camera through sent(). Cameras and their command logs outlive a single test, so
 * setUp records each camera's log size for sent() to skip and resets the Garden account's pings.
 * Background network work is joined by StartTest.await, which idles the main looper and polls.
 */
package com.syvalia;

import static com.syvalia.StartTest.await;
import static com.syvalia.StartTest.shown;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrizo.syvalia.ui.MainActivity;
import com.github.mikephil.charting.charts.PieChart;
import com.jalbebex.petcam.R;
import com.jalbebex.ui.FullscreenVlcPlayer;
import com.jalbebex.ui.Gprs;
import com.jalbebex.ui.MediaLibrary;
import com.jalbebex.ui.PetcamPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import standin.StandInCamera;
import standin.StandInServer;

/**
 * Pet cameras from the camera list, against the stand-in server and two stand-in cameras: the
 * Kitchen camera online on the phone's network (on a loopback address of its own, where it serves
 * its live stream on the stream port), the Garden camera offline with pings left.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PetcamTest.App.class)
public class PetcamTest {

    /**
     * Built once per JVM by server() and shared by every test in this class, together with the two
     * cameras and the Garden account below.
     */
    private static StandInServer server;
    private static StandInCamera kitchen;
    private static StandInCamera garden;
    private static StandInServer.Camera gardenAccount;
    /**
     * Loopback address the Kitchen camera listens on, also stored as its localIp on the server;
     * deleteOnKitchen reaches the camera directly through it.
     */
    private static String kitchenHost;

    /** The app with its server setting pointed at the stand-in server before it starts. */
    public static class App extends PetCamApplication {
        @Override
        public void onCreate() {
            // Committed synchronously before super.onCreate() so the app already sees the test
            // server's base URL when it initialises; in the other order it would start with
            // whatever URL it had stored.
            getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE).edit()
                    .putString("string_ServerUrl", server().getBaseUrl()).commit();
            super.onCreate();
        }
    }

    /**
     * Synchronized because both App.onCreate and setUp call it; only the first call starts
     * anything. Port 0 lets each socket take a free port, read back with getPort() when the
     * cameras are registered.
     */
    static synchronized StandInServer server() {
        if (server == null) {
            try {
                String host = "127.0.0." + (10 + new Random().nextInt(240));
                kitchenHost = host;
                kitchen = new StandInCamera(host, 0).start().serveVideo();
                garden = new StandInCamera(0).start();
                server = new StandInServer(0).start();
                // Kitchen is registered online and gets localIp set to its own host so the app can
                // reach it directly; Garden, below, is registered offline.
                server.addCamera("010003AABBCC11", "Kitchen", "AABBCCDDEE11", "0003", kitchen.getPort(), true).localIp = host;
                gardenAccount = server.addCamera("010003AABBCC12", "Garden", "AABBCCDDEE12", "0003", garden.getPort(), false);
                // The renewal value the account reports; the pings label and both refusal messages
                // asserted below include it.
                gardenAccount.resetDate = "2027-01-01";
            } catch (Exception e) {
                // Wrapped so server() can be called from onCreate, which cannot throw checked
                // exceptions.
                throw new RuntimeException(e);
            }
        }
        return server;
    }

    /**
     * Shadow of every MediaPlayer the app creates during this test, filled by the create listener
     * set in setUp; the first sound played is sounds.get(0).
     */
    private final List<ShadowMediaPlayer> sounds = new ArrayList<>();
    /**
     * Command-log sizes taken in setUp; sent() skips that many entries so commands from earlier
     * tests are ignored.
     */
    private int kitchenSeen;
    private int gardenSeen;

    @Before
    public void setUp() {
        server();
        kitchenSeen = kitchen.commands().size();
        gardenSeen = garden.commands().size();
        // Reset each test because tests lower it or the server spends it: three offline commands
        // take it from 5 to 2.
        gardenAccount.pings = "5";
        // External storage is reported mounted so downloads and the media library can use the
        // public directories.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every sound reports a 200 ms duration, so once the looper is advanced past that the
        // player completes; the photo test idles one second and then sees END.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
    }

    @Test
    public void openingAPetCameraShowsItsLiveViewAndPanels() throws Exception {
        PetcamPlayer player = (PetcamPlayer) open("Kitchen");
        // The loader turning GONE is taken as the live view having come up; the panel labels are
        // only read after that.
        await(() -> player.getView().findViewById(R.id.petcamPlayer_loader).getVisibility() == View.GONE);
        assertEquals("Kitchen", text(panel(player, R.id.petcamPlayer_liveHolder), R.id.txtCamName));
        assertEquals("Torch", text(panel(player, R.id.petcamPlayer_torchHolder), R.id.textTalkback));
        assertEquals("Reward Tone", text(panel(player, R.id.petcamPlayer_rewardHolder), R.id.petcamRecordingFragment_tvCaptureMode));
        assertEquals("Warning Tone", text(panel(player, R.id.petcamPlayer_warningHolder), R.id.petcamRecordingFragment_tvCaptureMode));
        assertEquals("Take photo", text(panel(player, R.id.petcamPlayer_photoHolder), R.id.petcamRecordingFragment_tvCaptureMode));
        // Several panels reuse the same label ids, so each label is read inside the view of the
        // panel fragment in its own holder.
        assertEquals("SD Free Space", text(panel(player, R.id.petcamPlayer_panelHolder), R.id.petcamBatteryFragment_batteryView2));
    }

    @Test
    public void wifiDirectOverlayShowsOnTheDirectCamerasRowOnlyAlsoWhenRowsAreReused() throws Exception {
        MainActivity main = StartTest.startLoggedIn();
        main.getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE).edit().putString("direct_cam_name", "Kitchen").commit();
        // The SSID is set before the rows are built, with direct_cam_name naming Kitchen, so the
        // Kitchen row should carry the overlay.
        joinWifi("PetCamera-0003DDEE11");
        ListView list = (ListView) main.findViewById(R.id.camera_list);
        // The order of the two cameras is not assumed: position 0 is checked by name and
        // kitchenRow becomes 0 or 1.
        int kitchenRow = "Kitchen".equals(text(list.getAdapter().getView(0, null, list), R.id.textViewCameraName)) ? 0 : 1;
        View row = list.getAdapter().getView(kitchenRow, null, list);
        // Binding the other camera and then rebinding Kitchen into the same row view checks the
        // overlay is set on each bind, not kept from an earlier one.
        list.getAdapter().getView(1 - kitchenRow, null, list);
        list.getAdapter().getView(kitchenRow, row, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.offline_layout).getVisibility());
        list.getAdapter().getView(1 - kitchenRow, row, list);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.offline_layout).getVisibility());
    }

    @Test
    public void torchTurnsOnAndOff() throws Exception {
        PetcamPlayer player = (PetcamPlayer) open("Kitchen");
        View torch = panel(player, R.id.petcamPlayer_torchHolder).findViewById(R.id.imgTalkback);
        // The torch responds to touch events, so touch() dispatches a DOWN and an UP instead of a
        // click; two touches should toggle it on then off.
        touch(torch);
        touch(torch);
        // The commands go out from background work, so the test polls until both have reached the
        // camera.
        await(() -> sent(kitchen, "set_ir").size() == 2);
        assertEquals(asList("set_ir_on", "set_ir_off"), sent(kitchen, "set_ir"));
    }

    @Test
    public void torchLeftOnIsTurnedOnAgainWhenThePlayerComesBack() throws Exception {
        PetcamPlayer player = (PetcamPlayer) open("Kitchen");
        touch(panel(player, R.id.petcamPlayer_torchHolder).findViewById(R.id.imgTalkback));
        MediaLibrary library = library(player);
        // Closing the library returns to the player; with the torch still on, the player sends
        // set_ir_on again, which gives the second "on".
        library.getView().findViewById(R.id.closeButton).performClick();
        await(() -> sent(kitchen, "set_ir").size() == 2);
        assertEquals(asList("set_ir_on", "set_ir_on"), sent(kitchen, "set_ir"));
    }

    @Test
    public void melodyPlaysAndStops() throws Exception {
        PetcamPlayer player = (PetcamPlayer) open("Kitchen");
        player.getView().findViewById(R.id.petcamPlayer_melodyButton).performClick();
        // The test waits for the player to have asked for value_melody and idles once more before
        // reading the first row of melodyList.
        await(() -> sent(kitchen, "value_melody").size() > 0);
        idle();
        ListView melodies = (ListView) panel(player, R.id.petcamPlayer_panelHolder).findViewById(R.id.melodyList);
        // The same first row is clicked twice; containsAll ignores the order, only requiring that
        // melody1 and melodystop both arrived.
        melodies.performItemClick(melodies.getChildAt(0), 0, 0);
        melodies.performItemClick(melodies.getChildAt(0), 0, 0);
        await(() -> sent(kitchen, "melody").size() == 2);
        assertTrue(sent(kitchen, "melody").containsAll(asList("melody1", "melodystop")));
    }

    @Test
    public void rewardAndWarningTonesPlayOnTheCamera() throws Exception {
        PetcamPlayer player = (PetcamPlayer) open("Kitchen");
        trigger(player, R.id.petcamPlayer_rewardHolder).performClick();
        trigger(player, R.id.petcamPlayer_warningHolder).performClick();
        // Asserted without await: the test relies on both tones having reached the camera by the
        // time the clicks return.
        assertEquals(asList("reward_tone1", "reward_tone2"), sent(kitchen, "reward_tone"));
    }

    @Test
    public void photoIsTakenWithTheShutterSound() throws Exception {
        PetcamPlayer player = (PetcamPlayer) open("Kitchen");
        trigger(player, R.id.petcamPlayer_photoHolder).performClick();
        assertEquals(asList("take_photo"), sent(kitchen, "take_photo"));
        // The shutter sound has started right after the click.
        assertEquals(ShadowMediaPlayer.State.STARTED, sounds.get(0).getState());
        // once played, the sound's player is let go
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.END, sounds.get(0).getState());
    }

    @Test
    public void sdCardFreeSpaceShowsAsAPie() throws Exception {
        PetcamPlayer player = (PetcamPlayer) open("Kitchen");
        View sdCard = panel(player, R.id.petcamPlayer_panelHolder);
        PieChart pie = (PieChart) sdCard.findViewById(R.id.piechart1);
        await(() -> pie.getVisibility() == View.VISIBLE);
        // The chart's 360 degrees are split by percentage times 3.6: 62 percent gives 223.2
        // degrees and the remaining 38 percent gives 136.8.
        assertEquals("7580 MB 62%", text(sdCard, R.id.petcamBatteryFragment_batteryView1));
        assertArrayEquals(new float[]{62 * 3.6f, 38 * 3.6f}, pie.getDrawAngles(), 0.01f);
    }

    @Test
    public void offlineCameraWithPingsLeftTakesCommandsThroughTheServer() throws Exception {
        Gprs gprs = (Gprs) open("Garden");
        // The count comes from the pings value reset in setUp.
        assertEquals("Pings left: 5 (renewed on 2027-01-01)", text(gprs.getView(), R.id.gprs_pings));
        trigger(gprs, R.id.gprs_rewardHolder).performClick();
        // Offline commands go through the server to the Garden camera, which logs them with this
        // prefix; waiting after each click keeps the three in click order.
        await(() -> sent(garden, "6").size() == 1);
        trigger(gprs, R.id.gprs_warningHolder).performClick();
        await(() -> sent(garden, "6").size() == 2);
        trigger(gprs, R.id.gprs_photoHolder).performClick();
        // The shutter sound of the photo command is the signal that the third request is done.
        await(() -> sounds.size() == 1);
        assertEquals(asList("64", "65", "67"), sent(garden, "6"));
        // One ping spent per command: 5 minus 3 leaves 2.
        assertEquals("2", gardenAccount.pings);
        assertEquals(ShadowMediaPlayer.State.STARTED, sounds.get(0).getState());
    }

    @Test
    public void offlineCommandAfterTheLastPingShowsTheServersRefusal() throws Exception {
        // With one ping the first command spends it and the second is refused by the server.
        gardenAccount.pings = "1";
        Gprs gprs = (Gprs) open("Garden");
        trigger(gprs, R.id.gprs_rewardHolder).performClick();
        await(() -> sent(garden, "6").size() == 1);
        trigger(gprs, R.id.gprs_warningHolder).performClick();
        String refusal = "Pings are exhausted for this month and will be renewed in 2027-01-01";
        // The refusal arrives asynchronously; String.valueOf keeps a null message from throwing
        // while the latest alert is still the sending one.
        await(() -> refusal.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals("Garden", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Only the first command reached the camera.
        assertEquals(asList("64"), sent(garden, "6"));
    }

    @Test
    public void leavingBeforeTheServersRefusalArrivesShowsNoRefusal() throws Exception {
        gardenAccount.pings = "1";
        Gprs gprs = (Gprs) open("Garden");
        trigger(gprs, R.id.gprs_rewardHolder).performClick();
        await(() -> sent(garden, "6").size() == 1);
        trigger(gprs, R.id.gprs_warningHolder).performClick();
        // The dialog shown while the second command waits for the server's answer.
        Dialog sending = ShadowDialog.getLatestDialog();
        MainActivity main = (MainActivity) gprs.getActivity();
        main.switchToDeviceList();
        // Runs the switch to the device list now instead of on a later looper pass, so the screen
        // is left before the answer comes back.
        main.getSupportFragmentManager().executePendingTransactions();
        // The sending dialog closing marks the request as finished.
        await(() -> !sending.isShowing());
        assertTrue(shown(main) instanceof MainActivity.DeviceListFragment);
        // no alert came after the "Sending Command..." one
        assertSame(sending, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void offlineCameraOnItsOwnWifiStaysOnItsLiveView() throws Exception {
        // the phone is on the camera's own network, so the camera answers there though the
        // server has it offline
        joinWifi("PetCamera-0003AABBCC12");
        PetcamPlayer player = (PetcamPlayer) open("Garden");
        // The player stays shown instead of being replaced by the Gprs screen.
        assertTrue(shown((MainActivity) player.getActivity()) instanceof PetcamPlayer);
    }

    @Test
    public void offlineCameraWithoutPingsShowsTheRenewalDialog() throws Exception {
        gardenAccount.pings = "0";
        Fragment shown = open("Garden");
        // With no pings left the camera does not open the Gprs screen; the renewal dialog appears
        // on opening.
        assertFalse(shown instanceof Gprs);
        assertEquals("Pings are exhausted for this month and will be renewed in 2027-01-01",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void mediaLibraryDownloadsARecordingWhichTheCameraThenDeletesAndShowsItFullScreen() throws Exception {
        byte[] photo = {1, 2, 3, 4};
        kitchen.putFile("snap_0001.jpg", photo);
        // The test takes the grid to list the camera's files in the same order as kitchen.files().
        int position = kitchen.files().indexOf("snap_0001.jpg");
        GridView grid = grid(library(open("Kitchen")));
        // A tap downloads the file into downloads(); the camera then deletes it, and the test
        // waits for that before comparing bytes.
        grid.performItemClick(grid.getChildAt(position), position, position);
        await(() -> !kitchen.files().contains("snap_0001.jpg"));
        assertArrayEquals(photo, Files.readAllBytes(new File(downloads(), "snap_0001.jpg").toPath()));

        idle();
        // After idling lets the grid update, a second tap on the now-local item starts the
        // full-screen viewer, which the test builds itself from the recorded intent.
        grid.performItemClick(grid.getChildAt(position), position, position);
        Intent viewing = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        FullscreenVlcPlayer viewer = Robolectric.buildActivity(FullscreenVlcPlayer.class, viewing).setup().get();
        ViewPager pages = (ViewPager) viewer.findViewById(R.id.fullscreenVlcPlayer_pager);
        View page = pages.getChildAt(pages.getCurrentItem());
        assertEquals(View.VISIBLE, page.findViewById(R.id.imgDisplay).getVisibility());
        page.findViewById(R.id.btnClose).performClick();
        idle();
        // Closing the page finishes the viewer activity.
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void aDownloadOfTwoRecordingsOfWhichOneFailsEndsItsProgress() throws Exception {
        kitchen.putFile("snap_0002.jpg", new byte[]{1, 2});
        kitchen.putFile("snap_0003.jpg", new byte[]{3, 4});
        int first = kitchen.files().indexOf("snap_0002.jpg");
        MediaLibrary library = library(open("Kitchen"));
        GridView grid = grid(library);
        library.getView().findViewById(R.id.selectButton).performClick();
        // In select mode the two adjacent cells are taken to be snap_0002 and snap_0003, as they
        // were put in that order.
        grid.performItemClick(grid.getChildAt(first), first, first);
        grid.performItemClick(grid.getChildAt(first + 1), first + 1, first + 1);
        // the second is gone from the card before it is fetched
        deleteOnKitchen("snap_0003.jpg");

        library.getView().findViewById(R.id.downloadMediaButton).performClick();
        // The progress dialog shows as soon as the download starts.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The progress ends once the first file is downloaded and deleted, even though the second
        // no longer exists on the card.
        await(() -> !kitchen.files().contains("snap_0002.jpg") && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aSelectedRecordingStaysSelectedWhenItsViewShowsAnotherOne() throws Exception {
        kitchen.putFile("snap_0004.jpg", new byte[]{1, 2});
        kitchen.putFile("snap_0005.jpg", new byte[]{3, 4});
        int first = kitchen.files().indexOf("snap_0004.jpg");
        // Both files are deleted from the camera afterwards so they do not shift grid positions
        // for later tests.
        try {
            MediaLibrary library = library(open("Kitchen"));
            GridView grid = grid(library);
            library.getView().findViewById(R.id.selectButton).performClick();
            grid.performItemClick(grid.getChildAt(first), first, first);
            idle();

            // scrolled, the grid gives the selected one's view to the next
            grid.getAdapter().getView(first + 1, grid.getChildAt(first), grid);
            View shown = grid.getAdapter().getView(first, null, grid);
            assertTrue(((CheckBox) shown.findViewById(R.id.itemCheckBox)).isChecked());
        } finally {
            deleteOnKitchen("snap_0004.jpg");
            deleteOnKitchen("snap_0005.jpg");
        }
    }

    @Test
    public void goingBackFromTheLibraryWhileARecordingDownloadsLetsTheDownloadEnd() throws Exception {
        // Exceptions thrown on any thread without its own handler are collected, so a crash of the
        // download after the library is gone is recorded; the previous handler is put back in
        // finally.
        final List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            // long enough that its download is still going when the library closes
            kitchen.putFile("clip_0001.jpg", new byte[100 * 1024]);
            int position = kitchen.files().indexOf("clip_0001.jpg");
            MediaLibrary library = library(open("Kitchen"));
            GridView grid = grid(library);
            grid.performItemClick(grid.getChildAt(position), position, position);
            library.getActivity().onBackPressed();
            idle();
            // A null activity shows the library fragment has been detached.
            assertEquals(null, library.getActivity());
            await(() -> !kitchen.files().contains("clip_0001.jpg"));
            // The sleep and idle let anything the finished download posted run before the list of
            // exceptions is checked.
            Thread.sleep(200);
            idle();
            assertEquals(new ArrayList<Throwable>(), uncaught);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void downloadedMediaAreSharedAndDeletedThenTheLibraryClosesBackToThePlayer() throws Exception {
        // A file already in the downloads folder with no copy on the camera; it sits after the
        // camera's files, at index kitchen.files().size().
        File file = new File(downloads(), "old_0001.jpg");
        downloads().mkdirs();
        Files.write(file.toPath(), new byte[]{5, 6});
        int position = kitchen.files().size();
        MediaLibrary library = library(open("Kitchen"));
        GridView grid = grid(library);
        View view = library.getView();

        view.findViewById(R.id.selectButton).performClick();
        grid.performItemClick(grid.getChildAt(position), position, position);
        view.findViewById(R.id.shareMediaButton).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        List<Uri> shared = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The shared Uri names the file under the public DCIM directory, not the downloads folder
        // it was written to.
        assertEquals(asList(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "old_0001.jpg"))), shared);

        grid.performItemClick(grid.getChildAt(position), position, position);
        view.findViewById(R.id.deleteMediaButton).performClick();
        // Confirms the delete dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(file.exists());
        // Only the camera's files remain in the grid.
        assertEquals(position, grid.getAdapter().getCount());

        view.findViewById(R.id.closeButton).performClick();
        assertTrue(shown((MainActivity) library.getActivity()) instanceof PetcamPlayer);
    }

    // ---------------------------------------------------------------- the flow, as the app joins it

    /** Logs in, taps the camera's row in the list and returns the screen it opens. */
    private static Fragment open(String name) throws Exception {
        // Logs in through StartTest and taps the camera image of each visible row whose name
        // matches.
        MainActivity main = StartTest.startLoggedIn();
        ListView list = (ListView) main.findViewById(R.id.camera_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(text(row, R.id.textViewCameraName))) {
                row.findViewById(R.id.list_row_camera_setting_imageCamera).performClick();
            }
        }
        // shown() idles before reading the fragment; the extra idle lets the opened screen's
        // start-up work run.
        Fragment shown = shown(main);
        idle();
        return shown;
    }

    private static MediaLibrary library(Fragment player) {
        // Taps the player's media button and returns the media library it opens in the main
        // holder, after idling so the grid is filled.
        player.getView().findViewById(R.id.petcamPlayer_mediaButton).performClick();
        MediaLibrary library = (MediaLibrary) shown((MainActivity) player.getActivity());
        idle();
        return library;
    }

    private static GridView grid(MediaLibrary library) {
        return (GridView) library.getView().findViewById(R.id.mediaLibrary_gridview);
    }

    /** The view of the panel (child fragment) in holder. */
    private static View panel(Fragment host, int holder) {
        return host.getChildFragmentManager().findFragmentById(holder).getView();
    }

    private static View trigger(Fragment host, int holder) {
        // The large trigger inside the panel in that holder.
        return panel(host, holder).findViewById(R.id.petcamRecordingFragment_largeTrigger);
    }

    private static void touch(View view) {
        // Down time, event time and coordinates are all 0 with no meta state; views that listen
        // for touches rather than clicks respond to this pair.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    /** The commands the camera was sent in this test that start with prefix, in order. */
    private List<String> sent(StandInCamera camera, String prefix) {
        List<String> all = camera.commands();
        List<String> sent = new ArrayList<>();
        // Skips the entries logged before setUp; any camera other than Kitchen is measured against
        // gardenSeen.
        for (String command : all.subList(camera == kitchen ? kitchenSeen : gardenSeen, all.size())) {
            if (command.startsWith(prefix)) {
                sent.add(command);
            }
        }
        return sent;
    }

    /** Puts the phone on the Wi-Fi network ssid. */
    private static void joinWifi(String ssid) {
        // Only the SSID of the connection info is set on the shadow WifiManager.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    private static void deleteOnKitchen(String name) throws Exception {
        // Sends delete_media straight to the Kitchen camera with the app's own request helper,
        // without going through the UI.
        PetCamDeviceCommunicator.webrequest("http://" + kitchenHost + ":" + kitchen.getPort()
                + "/?action=command&command=delete_media&value=" + name);
    }

    private static File downloads() {
        // The SCOUT folder under the public Downloads directory, where the library's downloads are
        // asserted to land.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "SCOUT");
    }

    private static void idle() {
        // Runs the tasks due on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
