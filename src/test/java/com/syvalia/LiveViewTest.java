/*
 * Exercises a camera's live view inside MainActivity, opened with the extras a camera notification
 * carries, against one StandInServer and one StandInCamera that the class starts once on loopback
 * addresses. server() builds both lazily and is called from App.onCreate, so the app's saved
 * server URLs point at them before it starts. open() logs in, launches MainActivity straight to
 * the camera and waits until the video shows 1280x720; tests then press menu buttons through the
 * LiveFragment's menu adapter and poll with await until the camera's recorded commands, files or
 * counters match. tearDown destroys the activity so its stream stops, while the server and camera
 * live on, so tests compare their counters against values read at their start.
 */
package com.syvalia;

import static com.syvalia.StartTest.await;
import static com.syvalia.StartTest.shown;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calrizo.syvalia.ui.CameraSettingsFragment;
import com.calrizo.syvalia.ui.MainActivity;
import com.jalbebex.petcam.R;
import com.jalbebex.ui.VideoViewFragment;
import com.syvalia.playback.LiveFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import standin.StandInCamera;
import standin.StandInServer;
import ui.LiveMenuItem;
import ui.PlaybackMenuAdapter;

/**
 * The live view of a (non-pet) camera, opened the way a camera's notification opens it, against
 * the stand-in server and one stand-in camera on a loopback address of its own: Porch is on the
 * phone's network, Attic is the same camera seen from away (its local address does not answer,
 * the server reaches it), Nursery is a camera with a memory card.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LiveViewTest.App.class)
public class LiveViewTest {

    /**
     * Registration ids of the four cameras the server lists; all four are served by the one camera
     * process on its single port.
     */
    private static final String PORCH = "01008344334C000001";
    private static final String ATTIC = "01008344334C000002";
    private static final String NURSERY = "01093144334C000003";
    private static final String DESK = "01000044334C000004";

    /**
     * Static and kept across tests, so counts such as streamsServed and sessions build up and each
     * test compares against what it reads first.
     */
    private static StandInServer server;
    private static StandInCamera camera;
    private static StandInServer.Camera porch;
    private static StandInServer.Camera attic;

    /**
     * The activity the current test opened; tearDown destroys it, and a test that has already
     * destroyed it sets this to null.
     */
    private ActivityController<MainActivity> controller;

    /** The app with its server settings pointed at the stand-in server before it starts. */
    public static class App extends PetCamApplication {
        @Override
        public void onCreate() {
            // Written before super.onCreate so the app finds these server URLs as it starts; the
            // call to server() here may be the one that first builds the server.
            getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE).edit()
                    .putString("string_ServerUrl", server().getBaseUrl())
                    .putString("string_TalkbackServerUrl", server().getBaseUrl()).commit();
            super.onCreate();
        }
    }

    /**
     * Synchronized because both App.onCreate and setUp call it; only the first call builds
     * anything.
     */
    static synchronized StandInServer server() {
        if (server == null) {
            try {
                // A random last octet from 10 to 249 gives the camera a loopback address of its
                // own; Attic's local address, host + 1, is at most 250 and is not the camera's.
                int host = 10 + new Random().nextInt(240);
                // Port 0 lets the camera take any free port, which is then handed to the server
                // for each camera.
                camera = new StandInCamera("127.0.0." + host, 0).start().serveVideo().takeTalkback();
                server = new StandInServer(0).start();
                porch = server.addCamera(PORCH, "Porch", "44334C000001", "0083", camera.getPort(), true);
                // Porch's local address is the camera's real one, so the app reaches it on the
                // phone's network.
                porch.localIp = "127.0.0." + host;
                server.addEvent(PORCH, 4, "motion", "c1", null);
                attic = server.addCamera(ATTIC, "Attic", "44334C000001", "0083", camera.getPort(), true);
                attic.localIp = "127.0.0." + (host + 1);
                // Attic's address as the server knows it is the camera's real one, so only the way
                // through the server reaches it.
                attic.address = porch.localIp;
                // Nursery and Desk also answer at the camera's local address, and differ from
                // Porch by the code passed fourth.
                server.addCamera(NURSERY, "Nursery", "44334C000001", "0931", camera.getPort(), true).localIp = porch.localIp;
                server.addCamera(DESK, "Desk", "44334C000001", "0000", camera.getPort(), true).localIp = porch.localIp;
            } catch (Exception e) {
                // server() cannot throw checked exceptions, so any failure to start is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        }
        return server;
    }

    @Before
    public void setUp() {
        server();
        // Mounted storage lets snapshots and recordings be written to the public picture and movie
        // folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network, so the app sees the phone as online and on a local network.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // the microphone gives its 16-bit 8 kHz samples as fast as it hears them
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // At 8000 two-byte samples a second the microphone fills 16 bytes a
                    // millisecond, so a 3200-byte read blocks 200 ms before returning full.
                    Thread.sleep(sizeInBytes / 16);
                } catch (InterruptedException e) {
                    // An interrupted read returns no bytes, so stopping the recording thread ends
                    // the read at once.
                    return 0;
                }
                return sizeInBytes;
            }
        });
    }

    /** The live view leaves, as when the app is closed: its stream stops. */
    @After
    public void tearDown() {
        // Removes the microphone source this class set up, so it does not stay in place after the
        // test.
        ShadowAudioRecord.clearSource();
        if (controller != null) {
            // Pausing, stopping and destroying stops the stream; the idle runs what those steps
            // posted before the next test starts.
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // ---------------------------------------------------------------- [D1] the live view

    @Test
    public void aLocalCameraStreamsFromItsAddressAndShowsTheStreamStatus() throws Exception {
        // The setting is on so that toggleDebugUIElements shows the bitrate and frame-rate fields
        // read below.
        prefs().edit().putBoolean("debug_enabled", true).commit();
        int served = camera.streamsServed();
        final VideoViewFragment live = open(PORCH);
        live.toggleDebugUIElements(true);
        // Waits for live figures: a bitrate that is a whole positive number with no leading zero,
        // and a frame rate prefixed "L ".
        await(() -> text(live, R.id.textBitrate).matches("[1-9]\\d* kbps") && text(live, R.id.textFrameRate).startsWith("L "));
        assertEquals("1280x720", text(live, R.id.textResolution));
        assertEquals(View.GONE, live.getView().findViewById(R.id.imgLoader).getVisibility());
        // Exactly one new stream was served for this view.
        assertEquals(served + 1, camera.streamsServed());
        // the buttons this model has: no memory card
        assertEquals(asList(LiveMenuItem.RECORD, LiveMenuItem.MELODY, LiveMenuItem.TEMP, LiveMenuItem.PAN, LiveMenuItem.MIC,
                LiveMenuItem.MUTE, LiveMenuItem.ZOOM, LiveMenuItem.SETTINGS), buttons(live));
    }

    @Test
    public void aRemoteCameraStreamsThroughARelaySessionKeptAliveWhileWatchedThenAsks() throws Exception {
        // The server counts relay sessions per camera; it is read before opening so the checks are
        // differences.
        final int sessions = attic.sessions;
        VideoViewFragment live = open(ATTIC);
        // Opening Attic asks the server for exactly one relay session.
        assertEquals(sessions + 1, attic.sessions);

        // 15 minutes on, a touch during the count-down keeps the session alive
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        live.getActivity().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // One more second lets the touch be handled; its keep-alive shows up as a second session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> attic.sessions == sessions + 2);
        // The timeout dialog, under the tag Dialog_Change_Camera_Name, is not shown yet.
        assertEquals(null, live.getChildFragmentManager().findFragmentByTag("Dialog_Change_Camera_Name"));

        // 15 minutes more with nobody there: the stream stops and the dialog asks; keep watching and
        // don't ask again opens a new session and turns the timeout off
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15).plusSeconds(61));
        DialogFragment asked = (DialogFragment) live.getChildFragmentManager().findFragmentByTag("Dialog_Change_Camera_Name");
        assertFalse(liveFragment(live).getFFMpegMovieViewAndroid().isPlaying());
        ((AlertDialog) asked.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button opens a third session and playback resumes.
        await(() -> attic.sessions == sessions + 3 && liveFragment(live).getFFMpegMovieViewAndroid() != null
                && liveFragment(live).getFFMpegMovieViewAndroid().isPlaying());
        assertFalse(prefs().getBoolean("should_video_view_timeout", true));
        // Removed so later tests start with the timeout at its default again.
        prefs().edit().remove("should_video_view_timeout").commit();
    }

    @Test
    public void leavingASharedCameraBeforeItTellsItsSystemEndsQuietly() throws Exception {
        // Uncaught exceptions from any thread are collected instead of ending the run, so a late
        // crash on a background thread can be asserted.
        final List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // The camera holds its reply to get_running_os, so the query is still waiting when the
        // view is destroyed.
        camera.hold("get_running_os");
        try {
            final int asked = sent("get_running_os").size();
            open(DESK);
            // Waits until the query has actually reached the camera.
            await(() -> sent("get_running_os").size() > asked);
            controller.pause().stop().destroy();
            // Set to null so tearDown does not destroy the activity a second time.
            controller = null;
            camera.letGo("get_running_os");
            // A second for the released reply to be handled, and to crash if it were going to.
            Thread.sleep(1000);
            assertEquals(asList(), crashes);
        } finally {
            // Released again and the handler restored in finally, so a failure above cannot leave
            // the camera holding replies or crashes swallowed.
            camera.letGo("get_running_os");
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aRelaySessionRefusedWhileWatchingIsAskedForAgain() throws Exception {
        final int sessions = attic.sessions;
        // Launched by hand rather than through open(), since open() waits for video that cannot
        // play while the camera is unreachable.
        StartTest.startLoggedIn();
        // the server cannot reach the camera for a while
        attic.available = false;
        final VideoViewFragment live;
        try {
            Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                    .putExtra("com.jalbebex.deviceRegistrationId", ATTIC)
                    .putExtra("com.jalbebex.goDirectlyToDevice", true);
            controller = Robolectric.buildActivity(MainActivity.class, push).setup();
            live = (VideoViewFragment) shown(controller.get());
            final String refused = RuntimeEnvironment.getApplication().getString(R.string.camera_is_not_accessible);
            // The view must first show the not-accessible message.
            await(() -> text(live, R.id.txtCamOne).equals(refused));
        } finally {
            // Restored in finally, so a failure here still leaves Attic reachable for the other
            // tests.
            attic.available = true;
        }
        // Once the camera is reachable, the view asks again without any user action: one new
        // session and video playing.
        await(() -> attic.sessions == sessions + 1 && liveFragment(live).getFFMpegMovieViewAndroid() != null
                && liveFragment(live).getFFMpegMovieViewAndroid().isPlaying());
    }

    @Test
    public void aStreamThatBreaksIsOpenedAgain() throws Exception {
        final VideoViewFragment live = open(PORCH);
        // Read after open(), so only the reopened stream is counted.
        final int served = camera.streamsServed();
        // Dropping the streams must lead to exactly one more stream served and playback resuming.
        camera.dropStreams();
        await(() -> camera.streamsServed() == served + 1 && liveFragment(live).getFFMpegMovieViewAndroid() != null
                && liveFragment(live).getFFMpegMovieViewAndroid().isPlaying());
    }

    @Test
    public void theRecordPanelTakesASnapshotAndRecordsAVideo() throws Exception {
        final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        final File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // Files already there are counted first, so files from earlier tests or runs don't matter.
        final int snapshots = count(pictures, ".jpg");
        final int videos = count(movies, ".mjpeg");
        VideoViewFragment live = open(PORCH);
        final View panel = menu(live, LiveMenuItem.RECORD).getView();

        // In its first mode the trigger takes a snapshot: one more .jpg file.
        panel.findViewById(R.id.ivTrigger).performClick();
        await(() -> count(pictures, ".jpg") == snapshots + 1);

        // The mode button switches to video; the trigger then starts recording.
        panel.findViewById(R.id.ivMode).performClick();
        panel.findViewById(R.id.ivTrigger).performClick();
        // Waits until the recording timer reads one second.
        await(() -> text(panel, R.id.tvRecordingState).equals("00:00:01"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The count is asserted without waiting, so stopping must have written the .mjpeg file by
        // the time the click returns.
        panel.findViewById(R.id.ivTrigger).performClick();
        assertEquals(videos + 1, count(movies, ".mjpeg"));
        // Every file in the movies folder must have content, including any left by earlier tests.
        for (File video : movies.listFiles()) {
            assertTrue(video.length() > 0);
        }
    }

    @Test
    public void theRecordPanelWorksWhenItsViewIsMadeAgain() throws Exception {
        final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        final int snapshots = count(pictures, ".jpg");
        VideoViewFragment live = open(PORCH);
        Fragment panel = menu(live, LiveMenuItem.RECORD);
        // as when the screen comes back from the back stack: the same panel, a new view
        FragmentManager panels = live.getChildFragmentManager();
        // Detaching and attaching destroys the panel's view and builds a new one on the same
        // fragment, so the trigger must be wired up again on the new view.
        panels.beginTransaction().detach(panel).commitNow();
        panels.beginTransaction().attach(panel).commitNow();
        panel.getView().findViewById(R.id.ivTrigger).performClick();
        await(() -> count(pictures, ".jpg") == snapshots + 1);
    }

    @Test
    public void muteAndUnmuteZoomAndRotate() throws Exception {
        final AtomicLong sound = new AtomicLong();
        // Adds up the bytes the player writes to any AudioTrack.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> sound.addAndGet(data.length));
        VideoViewFragment live = open(PORCH);
        await(() -> sound.get() > 0);

        // The first press mutes; 300 ms lets writes already under way finish, then no audio may
        // arrive for 500 ms.
        menu(live, LiveMenuItem.MUTE);
        Thread.sleep(300);
        long muted = sound.get();
        Thread.sleep(500);
        assertEquals(muted, sound.get());
        // The second press unmutes, and sound flows again.
        menu(live, LiveMenuItem.MUTE);
        await(() -> sound.get() > muted);

        View video = live.getView().findViewById(R.id.imageVideo);
        // The width before zooming, against which the zoomed width is compared.
        int width = video.getLayoutParams().width;
        menu(live, LiveMenuItem.ZOOM);
        assertEquals(View.VISIBLE, live.getView().findViewById(R.id.zoomBarContainer).getVisibility());
        // the bar fades away, and the zoom button shows it again (to fade once more)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // press() without an idle, so the bar is checked before it can fade again.
        press(live, LiveMenuItem.ZOOM);
        assertEquals(View.VISIBLE, liveFragment(live).getSeekBar().getVisibility());
        liveFragment(live).getSeekBar().setProgress(60);
        // Progress 60 gives three times the width read before zooming.
        assertEquals(3 * width, video.getLayoutParams().width);

        MainActivity main = (MainActivity) live.getActivity();
        View bottom = live.getView().findViewById(R.id.fragmentVideoView_bottomViewFragmentHolder);
        // Turning to landscape hides the action bar and moves the bottom panel holder into the
        // root holder; turning back restores both after a second.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertFalse(main.getSupportActionBar().isShowing());
        assertSame(live.getView().findViewById(R.id.fragmentVideoView_rootViewHolder), bottom.getParent());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(main.getSupportActionBar().isShowing());
        assertSame(live.getView().findViewById(R.id.fragmentVideoView_linearLayoutHolder), bottom.getParent());
    }

    @Test
    public void theSettingsPanelOpensUnderTheVideoAndBackGoesToTheCameraList() throws Exception {
        VideoViewFragment live = open(PORCH);
        // The settings panel opens in the holder under the video.
        assertTrue(menu(live, LiveMenuItem.SETTINGS) instanceof CameraSettingsFragment);
        MainActivity main = (MainActivity) live.getActivity();
        // Back leaves the live view for the camera list instead of closing the panel.
        main.onBackPressed();
        assertTrue(shown(main) instanceof MainActivity.DeviceListFragment);
    }

    // ---------------------------------------------------------------- [D2] the panels

    @Test
    public void melodiesAreListedOnePlaysAndStops() throws Exception {
        // a screen on which the list scrolls; the camera is playing melody 2
        RuntimeEnvironment.setQualifiers("h400dp");
        // The camera reports melody 2 as playing before the view opens.
        camera.set("melody", "2");
        VideoViewFragment live = open(PORCH);
        final ListView melodies = (ListView) menu(live, LiveMenuItem.MELODY).getView().findViewById(R.id.melodyList);
        // once the camera has answered, melody 2 is shown playing (its name in bold)
        await(() -> melodies.getChildCount() > 1 && ((TextView) melodies.getChildAt(1).findViewById(R.id.melodyItem)).getTypeface() != null);
        // Scrolls so position 4 is in view; on this short screen it is then the last child, the
        // one clicked.
        melodies.setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        View last = melodies.getChildAt(melodies.getChildCount() - 1);
        // Position 4 is melody 5: the camera is sent melody5 and reports melody 5.
        melodies.performItemClick(last, 4, 4);
        await(() -> camera.get("melody").equals("5"));
        // Clicking the playing melody again stops it: melodystop is sent and the camera reports 0.
        melodies.performItemClick(last, 4, 4);
        await(() -> camera.get("melody").equals("0"));
        assertEquals(asList("melody5", "melodystop"), tail(sent("melody"), 2));
        // pressed again, the button closes the panel: the camera's events show again
        assertTrue(menu(live, LiveMenuItem.MELODY) instanceof ui.EventLogFragment);
    }

    @Test
    public void talkingToALocalCameraStartsAndStops() throws Exception {
        // Talkback bytes the camera has already had, so only this test's talk is counted.
        final long heard = camera.talkbackBytes();
        VideoViewFragment live = open(PORCH);
        final View panel = menu(live, LiveMenuItem.MIC).getView();
        // One tap starts the talk: audio must reach the camera and the label must read "Talking".
        panel.findViewById(R.id.imgTalkback).performClick();
        await(() -> camera.talkbackBytes() > heard && text(panel, R.id.textTalkback).startsWith("Talking"));
        // The second tap stops it and frees the camera's talkback connection.
        panel.findViewById(R.id.imgTalkback).performClick();
        // the camera's speaker is turned on for the talk and off after it
        await(() -> camera.talkbackConnections() == 0 && text(panel, R.id.textTalkback).equals("Tap to talk")
                && tail(sent("audio_out"), 2).equals(asList("audio_out1", "audio_out0")));
    }

    @Test
    public void talkingToARemoteCameraGoesThroughTheRelaySession() throws Exception {
        final long heard = camera.talkbackBytes();
        // Attic is reached only through the server, so its talk must pass through the server too.
        VideoViewFragment live = open(ATTIC);
        final View panel = menu(live, LiveMenuItem.MIC).getView();
        panel.findViewById(R.id.imgTalkback).performClick();
        // The server reports a talk on Attic while the audio reaches the camera.
        await(() -> server.isTalking(ATTIC) && camera.talkbackBytes() > heard && text(panel, R.id.textTalkback).startsWith("Talking"));
        panel.findViewById(R.id.imgTalkback).performClick();
        await(() -> camera.talkbackConnections() == 0);
        // After the stop tap and closing the panel, the server must no longer report a talk.
        menu(live, LiveMenuItem.MIC);
        await(() -> !server.isTalking(ATTIC));
    }

    @Test
    public void theDirectionPadMovesTheCameraEachWayAndStops() throws Exception {
        VideoViewFragment live = open(PORCH);
        View pad = menu(live, LiveMenuItem.PAN).getView();
        // Each direction is pressed and released in turn.
        for (int button : new int[]{R.id.panTilt_left, R.id.panTilt_right, R.id.panTilt_up, R.id.panTilt_down}) {
            touch(pad.findViewById(button), MotionEvent.ACTION_DOWN);
            touch(pad.findViewById(button), MotionEvent.ACTION_UP);
        }
        // Left and right releases each send lr_stop; up and down send only their move_forward and
        // move_backward.
        final List<String> expected = asList("move_left", "lr_stop", "move_right", "lr_stop", "move_forward", "move_backward");
        // Only the last six matching commands are compared, so commands from earlier tests don't
        // matter.
        await(() -> tail(sent("move_", "lr_stop"), 6).equals(expected));
    }

    @Test
    public void theTemperaturePanelShowsTheCamerasTemperature() throws Exception {
        camera.set("temperature", "21.5");
        VideoViewFragment live = open(PORCH);
        final View panel = menu(live, LiveMenuItem.TEMP).getView();
        // The camera's value is shown as given, followed by " °C".
        await(() -> text(panel, R.id.temperature_value).equals("21.5 \u00b0C"));
    }

    @Test
    public void theStoragePanelShowsTheCamerasMemoryCard() throws Exception {
        // A file placed on the camera's memory card before the view opens.
        camera.putFile("clip_0001.mp4", new byte[]{1, 2, 3});
        VideoViewFragment live = open(NURSERY);
        final View panel = menu(live, LiveMenuItem.STOARGE).getView();
        final ListView files = (ListView) panel.findViewById(R.id.deviceStorage_files);
        // The file list is filled only once the camera has answered.
        await(() -> files.getAdapter() != null && files.getAdapter().getCount() > 0);
        assertEquals("Memory card: 7580 MB, 62% free", text(panel, R.id.deviceStorage_free));
        // The first listed entry is one of the files the camera holds.
        assertTrue(camera.files().contains(files.getAdapter().getItem(0)));
        // the buttons this model has: no melody or temperature, a memory card on the phone's network
        assertEquals(asList(LiveMenuItem.RECORD, LiveMenuItem.PAN, LiveMenuItem.MIC, LiveMenuItem.STOARGE,
                LiveMenuItem.MUTE, LiveMenuItem.ZOOM, LiveMenuItem.SETTINGS), buttons(live));
    }

    @Test
    public void aNewerFirmwareIsOfferedAndAcceptingItUpgradesTheCamera() throws Exception {
        // The camera offers version 01.20.00 as an update.
        camera.set("firmware_update", "01.20.00");
        open(PORCH);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && message().contains("newer firmware"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting must end with the done message, with the camera now on the new version.
        await(() -> message().equals(RuntimeEnvironment.getApplication().getString(R.string.upgrade_fw_done)));
        assertEquals("01.20.00", camera.get("version"));
        // The upgrade is requested exactly once.
        assertTrue(sent("request_fw_upgrade").size() == 1);
    }

    // ---------------------------------------------------------------- the flow, as the app joins it

    /**
     * Logs in, then opens the camera as its notification does, and waits until its video plays.
     */
    private VideoViewFragment open(String regId) throws Exception {
        StartTest.startLoggedIn();
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("com.jalbebex.deviceRegistrationId", regId)
                .putExtra("com.jalbebex.goDirectlyToDevice", true);
        controller = Robolectric.buildActivity(MainActivity.class, push).setup();
        final VideoViewFragment live = (VideoViewFragment) shown(controller.get());
        // Every test starts from here: loader hidden and the 1280x720 resolution shown.
        await(() -> live.getView().findViewById(R.id.imgLoader).getVisibility() == View.GONE
                && text(live, R.id.textResolution).equals("1280x720"));
        return live;
    }

    private static LiveFragment liveFragment(VideoViewFragment live) {
        // The player fragment is a child of the live view under the tag FFMpegPlayer; the menu,
        // seek bar and player view are all reached through it.
        return (LiveFragment) live.getChildFragmentManager().findFragmentByTag("FFMpegPlayer");
    }

    /** Presses the action button and returns the panel shown under the video. */
    private static Fragment menu(VideoViewFragment live, LiveMenuItem item) {
        press(live, item);
        // The idle lets the fragment transaction from the click commit before the holder is read.
        shadowOf(Looper.getMainLooper()).idle();
        return live.getChildFragmentManager().findFragmentById(R.id.fragmentVideoView_bottomViewFragmentHolder);
    }

    /** Presses the action button, with nothing run after it yet. */
    private static void press(VideoViewFragment live, LiveMenuItem item) {
        // Finds the item's position and clicks a view the adapter builds for it, which runs that
        // button's handler.
        PlaybackMenuAdapter menu = liveFragment(live).getMenuAdapter();
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItem(i) == item) {
                menu.getView(i, null, null).performClick();
            }
        }
    }

    private static List<LiveMenuItem> buttons(VideoViewFragment live) {
        List<LiveMenuItem> buttons = new ArrayList<>();
        PlaybackMenuAdapter menu = liveFragment(live).getMenuAdapter();
        for (int i = 0; i < menu.getCount(); i++) {
            // In adapter order, which is the order the buttons appear.
            buttons.add((LiveMenuItem) menu.getItem(i));
        }
        return buttons;
    }

    private static void touch(View view, int action) {
        // A bare event at (0, 0) with the given action; the pad reacts to down and up.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private static String text(Fragment in, int id) {
        return text(in.getView(), id);
    }

    private static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives "" while no dialog exists, so await can poll before one appears.
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The commands the camera was sent that start with one of the prefixes, in order. */
    private static List<String> sent(String... prefixes) {
        // Keeps the camera's order of commands; the prefixes only filter.
        List<String> sent = new ArrayList<>();
        for (String command : camera.commands()) {
            for (String prefix : prefixes) {
                if (command.startsWith(prefix)) {
                    sent.add(command);
                }
            }
        }
        return sent;
    }

    private static List<String> tail(List<String> list, int n) {
        // Returns the whole list when it holds fewer than n, e.g. one command and n = 2 gives
        // subList(0, 1).
        return list.subList(Math.max(0, list.size() - n), list.size());
    }

    private static int count(File dir, String ending) {
        File[] files = dir.listFiles();
        int n = 0;
        // listFiles gives null for a missing folder, which counts as 0.
        for (int i = 0; files != null && i < files.length; i++) {
            n += files[i].getName().endsWith(ending) ? 1 : 0;
        }
        return n;
    }

    private static android.content.SharedPreferences prefs() {
        // The same MBP_SETTINGS file that App writes the server URLs to.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE);
    }
}
