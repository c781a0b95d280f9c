/*
 * Drives the camera settings screen end to end under Robolectric. The app logs in through its
 * start and login activities and opens a camera's settings from the camera list, then the test
 * reads and taps the expandable list's rows and dialogs while a StandInServer and one
 * StandInCamera per camera answer. The server is static and shared by all tests of the class, and
 * App saves its address before the application starts. Tests add cameras with camera(), then check
 * what the rows show and what the camera or server now holds, running the main looper in await()
 * until answers arrive.
 */
package com.calrizo.syvalia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.jalbebex.devicecommunication.DeviceSingleton;
import com.jalbebex.petcam.R;
import com.obbefen.registration.UserLoginActivity;
import com.syvalia.PetCamApplication;
import com.syvalia.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import base.hubble.meapi.Device;
import base.hubble.meapi.User;
import standin.StandInCamera;
import standin.StandInServer;

/**
 * The settings of a camera that is not a pet camera, opened from the camera list, against the
 * stand-in server and a stand-in camera of its own for each camera (model 0931 has every setting
 * but temperature; model 0854 has temperature).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CameraSettingsTest.App.class)
public class CameraSettingsTest {

    /**
     * Started on first use by server() and shared by every test of the class, so changes to it,
     * like setPaidPlan, are undone in a finally block.
     */
    private static StandInServer server;
    /**
     * Server records of the cameras camera() added, keyed by the name given, so tests can read
     * what the server stores; its size also numbers new registration ids.
     */
    private static final Map<String, StandInServer.Camera> home = new HashMap<>();

    /** The app with its server setting pointed at the stand-in server. */
    public static class App extends PetCamApplication {
        @Override
        public void onCreate() {
            // Writes the address before super.onCreate runs, so it is already saved for anything
            // the application reads while starting.
            getSharedPreferences("MBP_SETTINGS", MODE_PRIVATE).edit()
                    .putString("string_ServerUrl", server().getBaseUrl()).commit();
            super.onCreate();
        }
    }

    /**
     * Lazy and synchronized because App.onCreate can ask for the server before any test has run; a
     * failed start is rethrown unchecked because onCreate declares no exception.
     */
    private static synchronized StandInServer server() {
        if (server == null) {
            try {
                server = new StandInServer(0).start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return server;
    }

    /** A new camera of the home, with firmware 01.19.30, answering on a stand-in camera of its own. */
    private static StandInCamera camera(String model, String name) throws Exception {
        StandInCamera camera = new StandInCamera(0).start();
        // For model 0931 with home still empty this gives 010931AABBCC00, and the MAC below takes
        // its last two characters to give AABBCCDDEE00.
        String regId = String.format("01%sAABBCC%02d", model, home.size());
        StandInServer.Camera added = server().addCamera(regId, name, "AABBCCDDEE" + regId.substring(12), model, camera.getPort(), true);
        // Set on the server's record after adding, and shown in the settings as the firmware
        // version.
        added.firmwareVersion = "01.19.30";
        home.put(name, added);
        return camera;
    }

    @Test
    public void openingShowsTheGroupsWithTheCamerasValues() throws Exception {
        // Values the camera reports, checked below as shown: time_zone -5.00 as GMT -5:00, and
        // motion_area 1 with sensitivity 22 and recording_parameter 11 as Detection Medium,
        // recording enabled.
        camera("0931", "Nursery").set("time_zone", "-5.00").set("soc_version", "2.04")
                .set("motion_area", "1").set("motion_sensitivity", "22").set("recording_parameter", "11")
                .set("brightness", "6").set("night_vision", "0").set("adaptive_bitrate", "off")
                .set("resolution", "720p").set("video_bitrate", "600");
        CameraSettingsFragment settings = openSettings(startLoggedIn(), "Nursery");
        // With debug_enabled not set the list has these four groups; Debug is a fifth only when it
        // is on.
        assertEquals(Arrays.asList("Details", "Notifications", "Settings", "Advanced"), groups(settings));
        expand(settings, 0);
        // Rows filled from the camera's answers are awaited, while the server's details are
        // already shown when asserted.
        awaitRow(settings, "Time zone", "GMT -5:00");
        awaitRow(settings, "Slave firmware", "2.04");
        assertEquals("Nursery 0931 01.19.30 None", row(settings, "Camera name") + " " + row(settings, "Camera model")
                + " " + row(settings, "Firmware version") + " " + row(settings, "Current plan"));
        expand(settings, 1);
        awaitRow(settings, "Motion detection", "Detection Medium, recording enabled");
        expand(settings, 2);
        awaitRow(settings, "Night vision", "Auto");
        awaitRow(settings, "Brightness", "6");
        expand(settings, 3);
        awaitRow(settings, "Video quality", "720p - 600kb/s");
    }

    @Test
    public void openingWithNoCameraSelectedGoesBackToTheList() throws Exception {
        MainActivity main = startLoggedIn();
        // With no camera selected, switching to the settings leaves the camera list on screen.
        DeviceSingleton.INSTANCE$.setSelectedDevice(null);
        main.switchToCameraSettingsFragment();
        assertTrue(shown(main) instanceof MainActivity.DeviceListFragment);
    }

    @Test
    public void renameRefusesAnEmptyNameAndRenamesOnTheServer() throws Exception {
        camera("0931", "Garage");
        CameraSettingsFragment settings = openSettings(startLoggedIn(), "Garage");
        expand(settings, 0);
        tap(settings, "Camera name");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edittext_edittext)).setText("   ");
        // A name of spaces only is refused, so the row still shows Garage after OK.
        positive(dialog);
        assertEquals("Garage", row(settings, "Camera name"));
        tap(settings, "Camera name");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edittext_edittext)).setText(" Workshop ");
        // Surrounding spaces are trimmed, so the row and the server record both read Workshop once
        // the toast confirms it.
        positive(dialog);
        await(() -> "Camera name changed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Workshop", row(settings, "Camera name"));
        assertEquals("Workshop", home.get("Garage").name);
    }

    @Test
    public void clearingTheImageTakesTheDefaultImageToTheUpload() throws Exception {
        camera("0931", "Porch");
        CameraSettingsFragment settings = openSettings(startLoggedIn(), "Porch");
        expand(settings, 0);
        tap(settings, "Change image");
        // Item 3 of the image dialog clears the image; after OK the upload asks the server for an
        // upload token and shows no toast.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 3, 3);
        positive(ShadowAlertDialog.getLatestAlertDialog());
        await(() -> server.calls().contains("POST /v1/users/upload_token"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firmwareRowInstallsTheNewerFirmwareTheCameraFound() throws Exception {
        // The camera reports 01.20.00 as an update, newer than the 01.19.30 that camera() gives
        // every camera.
        StandInCamera camera = camera("0931", "Loft").set("firmware_update", "01.20.00");
        CameraSettingsFragment settings = openSettings(startLoggedIn(), "Loft");
        expand(settings, 0);
        tap(settings, "Firmware version");
        await(() -> dialogMessage().startsWith("Firmware 01.20.00 is available"));
        positive(ShadowAlertDialog.getLatestAlertDialog());
        // After the upgrade the camera itself reports the new version.
        await(() -> "The camera's firmware was upgraded.".equals(dialogMessage()), 10);
        assertEquals("01.20.00", camera.get("version"));
    }

    @Test
    public void timeZoneIsReadAndSet() throws Exception {
        StandInCamera camera = camera("0931", "Study").set("time_zone", "+5.30");
        CameraSettingsFragment settings = openSettings(startLoggedIn(), "Study");
        expand(settings, 0);
        awaitRow(settings, "Time zone", "GMT +5:30");
        tap(settings, "Time zone");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The time zone dialog opens with the camera's current zone checked.
        assertEquals("GMT +5:30", dialog.getListView().getItemAtPosition(dialog.getListView().getCheckedItemPosition()));
        // Item 23 is GMT +5:45, which the camera then stores as +5.45.
        dialog.getListView().setItemChecked(23, true);
        positive(dialog);
        await(() -> "Time zone changed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("GMT +5:45 +5.45", row(settings, "Time zone") + " " + camera.get("time_zone"));
    }

    @Test
    public void timeZoneNotInTheListStaysWhenOkIsPressedWithNothingPicked() throws Exception {
        StandInCamera camera = camera("0931", "Attic").set("time_zone", "+8.45");
        CameraSettingsFragment settings = openSettings(startLoggedIn(), "Attic");
        expand(settings, 0);
        awaitRow(settings, "Time zone", "GMT +8:45");
        tap(settings, "Time zone");
        // +8.45 has no item in the list, so OK with nothing checked changes neither the row nor
        // the camera.
        positive(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("GMT +8:45 +8.45", row(settings, "Time zone") + " " + camera.get("time_zone"));
    }

    @Test
    public void deleteAllEventsEmptiesTheCamerasTimeline() throws Exception {
        camera("0931", "Yard");
        server.addEvent(regId("Yard"), 4, "motion", "c1", null);
        server.addEvent(regId("Yard"), 1, "sound", "c2", null);
        CameraSettingsFragment settings = openSettings(startLoggedIn(), "Yard");
        // Events are counted through the Device API with the token of the user startLoggedIn
        // registered, before and after the delete.
        assertEquals(2, Device.getTimelineEvents(token(), regId("Yard")).getEvents().length);
        expand(settings, 0);
        tap(settings, "Delete all events");
        positive(ShadowAlertDialog.getLatestAlertDialog());
        await(() -> "Events deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, Device.getTimelineEvents(token(), regId("Yard")).getEvents().length);
    }

    @Test
    public void motionDetectionAndItsSensitivityAreSet() throws Exception {
        StandInCamera camera = camera("0931", "Hallway");
        CameraSettingsFragment settings = openSettings(startLoggedIn(), "Hallway");
        expand(settings, 1);
        // A camera with no motion values set starts with detection off.
        awaitRow(settings, "Motion detection", "Detection Off");
        tap(settings, "Motion detection");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Switch) dialog.findViewById(R.id.dialog_motiondetection_detectSwitch)).setChecked(true);
        ((SeekBar) dialog.findViewById(R.id.dialog_motiondetection_seekbar)).setProgress(5);
        // Detection on with the seek bar at 5 shows Detection High and stores motion_area 1 and
        // motion_sensitivity 8.
        positive(dialog);
        await(() -> "Motion detection changed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Detection High", row(settings, "Motion detection"));
        assertEquals("1 8", camera.get("motion_area") + " " + camera.get("motion_sensitivity"));
    }

    @Test
    public void motionVideoRecordingWithoutAPlanEndsWithTheTrialRefusedAndRecordingOff() throws Exception {
        StandInCamera camera = camera("0931", "Stairs").set("motion_area", "1").set("motion_sensitivity", "50");
        Switch record = recordSwitch(openSettings(startLoggedIn(), "Stairs"));
        record.setChecked(true);
        // With no paid plan, turning recording on offers a free trial for this camera.
        await(() -> "Motion video recording needs a plan. Start the free trial for Stairs?".equals(dialogMessage()));
        positive(ShadowAlertDialog.getLatestAlertDialog());
        // The server refuses the trial, so the switch turns back off and recording_parameter stays
        // 01.
        await(() -> dialogMessage().startsWith("The free trial could not be started for Stairs"));
        await(() -> !record.isChecked());
        assertEquals("01", camera.get("recording_parameter"));
    }

    @Test
    public void motionVideoRecordingIsEnabledOnAPaidPlan() throws Exception {
        StandInCamera camera = camera("0931", "Cellar").set("motion_area", "1").set("motion_sensitivity", "50");
        // The paid plan is set on the shared server, so the finally block clears it for the tests
        // that follow.
        server.setPaidPlan("gold");
        try {
            CameraSettingsFragment settings = openSettings(startLoggedIn(), "Cellar");
            Switch record = recordSwitch(settings);
            record.setChecked(true);
            // Covered by the plan, the switch stays on, the row adds recording enabled and the
            // camera stores 11.
            await(() -> "Your plan gold covers Cellar. Motion video recording is on.".equals(dialogMessage()));
            await(() -> "Detection Low, recording enabled".equals(row(settings, "Motion detection")));
            assertTrue(record.isChecked());
            assertEquals("11", camera.get("recording_parameter"));
        } finally {
            server.setPaidPlan(null);
        }
    }

    @Test
    public void soundAndTemperatureDetectionAreSet() throws Exception {
        // Model 0854 has the Temperature row; temp_lo_threshold 12 becomes the low picker's
        // starting value.
        StandInCamera camera = camera("0854", "Lounge").set("temp_lo_threshold", "12");
        CameraSettingsFragment settings = openSettings(startLoggedIn(), "Lounge");
        expand(settings, 1);
        awaitRow(settings, "Temperature", "Low Off, High Off");
        tap(settings, "Sound detection");
        AlertDialog sound = ShadowAlertDialog.getLatestAlertDialog();
        ((Switch) sound.findViewById(R.id.dialog_sounddetection_detectSwitch)).setChecked(true);
        ((SeekBar) sound.findViewById(R.id.dialog_sounddetection_seekbar)).setProgress(1);
        // Detection on with the seek bar at 1 stores vox 1 and vox_threshold 70, shown as
        // Detection Medium.
        positive(sound);
        await(() -> "Sound detection changed".equals(ShadowToast.getTextOfLatestToast()));
        tap(settings, "Temperature");
        AlertDialog temperature = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(12, ((NumberPicker) temperature.findViewById(R.id.dialog_temperaturedetection_lowPicker)).getValue());
        ((Switch) temperature.findViewById(R.id.dialog_temperaturedetection_highSwitch)).setChecked(true);
        ((NumberPicker) temperature.findViewById(R.id.dialog_temperaturedetection_highPicker)).setValue(33);
        positive(temperature);
        await(() -> "Temperature detection changed".equals(ShadowToast.getTextOfLatestToast()));
        // The Temperature row ends with a space after the high value; low detection stays off with
        // its threshold still 12.
        assertEquals("Detection Medium | Low Off, High 33 ", row(settings, "Sound detection") + " | " + row(settings, "Temperature"));
        assertEquals("1 70 0 1 12 33", camera.get("vox") + " " + camera.get("vox_threshold") + " " + camera.get("temp_lo_enable")
                + " " + camera.get("temp_hi_enable") + " " + camera.get("temp_lo_threshold") + " " + camera.get("temp_hi_threshold"));
    }

    @Test
    public void cameraSettingsAreSet() throws Exception {
        // Starting values, each read back first so the changes asserted at the end are seen to
        // come from the dialogs.
        StandInCamera camera = camera("0931", "Kitchen").set("flipup", "0").set("night_vision", "2").set("ir_pwm", "10")
                .set("brightness", "5").set("spk_volume", "25").set("contrast", "4").set("cam_park", "0").set("park_timer", "300");
        CameraSettingsFragment settings = openSettings(startLoggedIn(), "Kitchen");
        expand(settings, 2);
        for (String[] read : new String[][] {{"Ceiling mount", "Off"}, {"Night vision", "Off"}, {"Brightness", "5"},
                {"Volume", "4"}, {"Contrast", "4"}, {"Park", "Off"}}) {
            awaitRow(settings, read[0], read[1]);
        }
        // Item 0 of the Ceiling mount dialog flips the image, shown as On and stored as flipup 1.
        choose(settings, "Ceiling mount", 0, "Camera image flipped");
        tap(settings, "Night vision");
        AlertDialog nightVision = ShadowAlertDialog.getLatestAlertDialog();
        ((ListView) nightVision.findViewById(R.id.dialog_listprogress_listview)).setItemChecked(1, true);
        ((SeekBar) nightVision.findViewById(R.id.dialog_listprogress_seekbar)).setProgress(49);
        // Night vision item 1 with the seek bar at 49 stores night_vision 1 and ir_pwm 50.
        confirm(nightVision, "Night vision changed");
        // Each seek bar here shows one more than its progress: 7 gives Brightness 8, 2 gives
        // Volume 3 (stored as spk_volume 24), and 9 gives Contrast 10.
        slide(settings, "Brightness", 7, "Brightness changed");
        slide(settings, "Volume", 2, "Volume changed");
        slide(settings, "Contrast", 9, "Contrast changed");
        tap(settings, "Park");
        AlertDialog park = ShadowAlertDialog.getLatestAlertDialog();
        ((ListView) park.findViewById(R.id.dialog_listprogress_listview)).setItemChecked(0, true);
        ((SeekBar) park.findViewById(R.id.dialog_listprogress_seekbar)).setProgress(9);
        // Park item 0 with the seek bar at 9 stores cam_park 1 and park_timer 600, up from 300.
        confirm(park, "Park settings changed");
        assertEquals("On On 8 3 10 On", row(settings, "Ceiling mount") + " " + row(settings, "Night vision") + " "
                + row(settings, "Brightness") + " " + row(settings, "Volume") + " " + row(settings, "Contrast") + " " + row(settings, "Park"));
        assertEquals("1 1 50 8 24 10 1 600", camera.get("flipup") + " " + camera.get("night_vision") + " " + camera.get("ir_pwm") + " "
                + camera.get("brightness") + " " + camera.get("spk_volume") + " " + camera.get("contrast") + " " + camera.get("cam_park")
                + " " + camera.get("park_timer"));
    }

    @Test
    public void advancedSettingsAreSet() throws Exception {
        StandInCamera camera = camera("0931", "Office").set("adaptive_bitrate", "on").set("led_func", "1").set("flicker", "60");
        CameraSettingsFragment settings = openSettings(startLoggedIn(), "Office");
        expand(settings, 3);
        awaitRow(settings, "LED flicker", "60 Hz");
        awaitRow(settings, "Video quality", "Adaptive");
        awaitRow(settings, "Status LED", "On");
        tap(settings, "Video quality");
        AlertDialog quality = ShadowAlertDialog.getLatestAlertDialog();
        ((Switch) quality.findViewById(R.id.dialog_videoquality_adaptiveSwitch)).setChecked(false);
        ((Spinner) quality.findViewById(R.id.dialog_videoquality_resolutionSpinner)).setSelection(3);
        ((Spinner) quality.findViewById(R.id.dialog_videoquality_bitrateSpinner)).setSelection(4);
        // Adaptive off with resolution item 3 and bitrate item 4 shows 1080 - 800kb/s and stores
        // resolution 1080 and video_bitrate 800.
        confirm(quality, "Video quality changed");
        // Item 1 of each list turns the status LED off (led_func 0) and sets the flicker to 50 Hz.
        choose(settings, "Status LED", 1, "Status LED changed");
        choose(settings, "LED flicker", 1, "LED flicker changed");
        assertEquals("1080 - 800kb/s Off 50 Hz", row(settings, "Video quality") + " " + row(settings, "Status LED") + " " + row(settings, "LED flicker"));
        assertEquals("off 1080 800 0 50", camera.get("adaptive_bitrate") + " " + camera.get("resolution") + " "
                + camera.get("video_bitrate") + " " + camera.get("led_func") + " " + camera.get("flicker"));
    }

    @Test
    public void debugGroupCopiesTheCameraDetails() throws Exception {
        camera("0931", "Lab");
        MainActivity main = startLoggedIn();
        // Written after login but before the settings screen opens, which then lists Debug as its
        // fifth group.
        mbp().edit().putBoolean("debug_enabled", true).commit();
        CameraSettingsFragment settings = openSettings(main, "Lab");
        assertEquals("Debug", groups(settings).get(4));
        expand(settings, 4);
        tap(settings, "Camera details");
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the details dialog copies the camera's local port, as the server record holds
        // it, to the clipboard.
        details.getListView().performItemClick(null, 1, 1);
        assertEquals(String.valueOf(home.get("Lab").localPort),
                ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        assertEquals("Local port copied to the clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removeTakesTheCameraOffTheAccountAndTheList() throws Exception {
        camera("0931", "Shed");
        String regId = regId("Shed");
        final MainActivity main = startLoggedIn();
        openSettings(main, "Shed");
        // The remove action is in the activity's menu, not in the settings list.
        shadowOf(main).clickMenuItem(R.id.remove_camera_actionbar_item);
        positive(ShadowAlertDialog.getLatestAlertDialog());
        // After removal the camera list is shown again, the server answers 404 for the camera and
        // DeviceSingleton no longer has it.
        await(() -> shown(main) instanceof MainActivity.DeviceListFragment);
        assertEquals(404, Device.getCameraInfo(token(), regId).getStatus());
        assertNull(DeviceSingleton.INSTANCE$.getDeviceByRegId(regId));
    }

    @Test
    public void removeBackedOutOfWithBackIsAskedAgain() throws Exception {
        camera("0931", "Den");
        MainActivity main = startLoggedIn();
        openSettings(main, "Den");
        shadowOf(main).clickMenuItem(R.id.remove_camera_actionbar_item);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // Back dismisses the question without removing anything; asking again must show a new
        // dialog rather than the old one.
        first.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clickMenuItem(R.id.remove_camera_actionbar_item);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != first && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void anOfflineCameraOpensItsDetailsOnly() throws Exception {
        camera("0931", "Garden");
        // available false on the server record marks the camera offline before its settings open.
        home.get("Garden").available = false;
        CameraSettingsFragment settings = openSettings(startLoggedIn(), "Garden");
        expand(settings, 1);
        // For an offline camera group 1 stays closed, and the details show Unable to retrieve
        // where the camera's time zone would be.
        assertFalse(list(settings).isGroupExpanded(1));
        expand(settings, 0);
        awaitRow(settings, "Time zone", "Unable to retrieve");
    }

    @Test
    public void decliningTheFreeTrialLeavesRecordingOffWithoutANotice() throws Exception {
        StandInCamera camera = camera("0931", "Landing").set("motion_area", "1").set("motion_sensitivity", "50");
        Switch record = recordSwitch(openSettings(startLoggedIn(), "Landing"));
        record.setChecked(true);
        await(() -> dialogMessage().startsWith("Motion video recording needs a plan"));
        // Declining the trial offer turns the switch back off and leaves no dialog showing, which
        // dialogMessage reports as empty.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> !record.isChecked());
        assertEquals("", dialogMessage());
        assertEquals("01", camera.get("recording_parameter"));
    }

    @Test
    public void aChangeTheCameraDoesNotTakeIsRolledBack() throws Exception {
        StandInCamera camera = camera("0931", "Pantry").set("brightness", "5");
        CameraSettingsFragment settings = openSettings(startLoggedIn(), "Pantry");
        expand(settings, 2);
        awaitRow(settings, "Brightness", "5");
        // Stopping the camera makes the change fail, so after the failure toast the row goes back
        // to 5.
        camera.stop();
        slide(settings, "Brightness", 7, "Brightness could not be changed");
        assertEquals("5", row(settings, "Brightness"));
    }

    // ---------------------------------------------------------------- the flow, as the app joins it

    private static MainActivity startLoggedIn() throws Exception {
        // A new user name per call, from the first eight characters of a random UUID, gives each
        // test its own account on the shared server.
        String name = "user" + UUID.randomUUID().toString().substring(0, 8);
        String token = User.register(name, name + "@home.example", "secret").getAuthenticationToken();
        // The token and user name are saved before StartActivity runs.
        mbp().edit().putString("string_PortalToken", token).putString("string_PortalUsr", name).commit();
        Robolectric.buildActivity(StartActivity.class).setup();
        // Each activity is built from the intent the one before it started, so the test follows
        // the app's own path from start through login to MainActivity.
        Robolectric.buildActivity(UserLoginActivity.class, awaitStarted(UserLoginActivity.class)).setup();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, awaitStarted(MainActivity.class)).setup().get();
        // Idling runs the work MainActivity posted while starting.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Taps the settings button of the camera's row. The list on screen keeps the pet cameras
     * (CameraListArrayAdapter.setDevices); the adapter as its constructor fills it has every camera
     * of the home, which is how a camera of another model comes to its settings.
     */
    private static CameraSettingsFragment openSettings(MainActivity main, String camera) {
        ListView list = (ListView) main.findViewById(R.id.camera_list);
        CameraListArrayAdapter all = new CameraListArrayAdapter(main);
        list.setAdapter(all);
        // Every row of the adapter is built and checked, and the settings button is clicked on the
        // row whose name matches.
        for (int i = 0; i < all.getCount(); i++) {
            View row = all.getView(i, null, list);
            if (camera.equals(text(row, R.id.textViewCameraName))) {
                row.findViewById(R.id.list_row_camera_setting_camSettingBtn).performClick();
            }
        }
        // The cast fails the test if the click did not leave a CameraSettingsFragment in the main
        // view holder.
        return (CameraSettingsFragment) shown(main);
    }

    private static Fragment shown(MainActivity main) {
        // Idles first so pending fragment transactions finish before the holder is read.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.main_view_holder);
    }

    private static ExpandableListView list(CameraSettingsFragment settings) {
        return (ExpandableListView) settings.getView().findViewById(R.id.cameraSettings_expandableListView);
    }

    private static List<String> groups(CameraSettingsFragment settings) {
        List<String> groups = new ArrayList<>();
        ExpandableListAdapter adapter = list(settings).getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            groups.add(text(adapter.getGroupView(g, false, null, list(settings)), R.id.camera_settings_group_title));
        }
        return groups;
    }

    /** Taps a group's header. */
    private static void expand(CameraSettingsFragment settings, int group) {
        ExpandableListView list = list(settings);
        // A click on a group's header at its flat position toggles it, so each test expands a
        // group only once.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The packed position of the row with this title. */
    private static long find(CameraSettingsFragment settings, String title) {
        ExpandableListAdapter adapter = list(settings).getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // Child views are built straight from the adapter, so rows of closed groups are
                // found too; the first matching title wins.
                if (title.equals(text(adapter.getChildView(g, c, false, null, list(settings)), R.id.camera_settings_item_title))) {
                    return ExpandableListView.getPackedPositionForChild(g, c);
                }
            }
        }
        // A missing row fails at once, also inside await, which does not catch it.
        throw new AssertionError("no row " + title);
    }

    /** The value a row shows. */
    private static String row(CameraSettingsFragment settings, String title) {
        long at = find(settings, title);
        // The packed position is split back into group and child to build the row's view from the
        // adapter.
        View row = list(settings).getExpandableListAdapter().getChildView(ExpandableListView.getPackedPositionGroup(at),
                ExpandableListView.getPackedPositionChild(at), false, null, list(settings));
        return text(row, R.id.camera_settings_item_value);
    }

    private static void awaitRow(final CameraSettingsFragment settings, final String title, final String shown) throws Exception {
        await(() -> shown.equals(row(settings, title)));
    }

    /** Taps a row of an open group. */
    private static void tap(CameraSettingsFragment settings, String title) {
        long at = find(settings, title);
        ExpandableListView list = list(settings);
        list.performItemClick(null, list.getFlatListPosition(at), ExpandableListView.getPackedPositionChild(at));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of a row's single-choice dialog and waits for the outcome. */
    private static void choose(CameraSettingsFragment settings, String title, int item, String outcome) throws Exception {
        tap(settings, title);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().setItemChecked(item, true);
        confirm(dialog, outcome);
    }

    /** Moves a row's seek bar dialog to the value shown (one more than the progress) and waits for the outcome. */
    private static void slide(CameraSettingsFragment settings, String title, int progress, String outcome) throws Exception {
        tap(settings, title);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.dialog_seekbar_seekbar)).setProgress(progress);
        confirm(dialog, outcome);
    }

    private static void confirm(AlertDialog dialog, final String outcome) throws Exception {
        positive(dialog);
        // Waits until the latest toast is the given outcome, such as a changed or a could not be
        // changed message.
        await(() -> outcome.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Opens the motion detection dialog once the notifications are read, and gives its recording switch. */
    private static Switch recordSwitch(CameraSettingsFragment settings) throws Exception {
        expand(settings, 1);
        // motion_area 1 with sensitivity 50 shows Detection Low, so waiting for it ensures the
        // motion values are read before the dialog opens.
        awaitRow(settings, "Motion detection", "Detection Low");
        tap(settings, "Motion detection");
        return (Switch) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_motiondetection_recordSwitch);
    }

    private static String regId(String name) {
        return home.get(name).registrationId;
    }

    private static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    private static void positive(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the dialog shown last, while it shows, or "". */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty string stands for no dialog, a dismissed one, or one without a message view.
        if (dialog == null || !dialog.isShowing()) return "";
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    private static Intent awaitStarted(final Class<? extends Activity> next) throws Exception {
        // Waits for the next started activity, takes it and checks its class, so a start that goes
        // elsewhere fails here.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        await(condition, 10);
    }

    /** Runs the main looper until the condition holds (background work answers in between). */
    private static void await(Callable<Boolean> condition, int seconds) throws Exception {
        // Each round idles the main looper and then checks the condition, sleeping 20 ms between
        // rounds; the deadline covers the whole wait, not each round.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        // A condition that never holds fails after the given seconds, 10 by default.
        throw new AssertionError("timed out");
    }

    private static SharedPreferences mbp() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE);
    }

    private static String token() {
        // The token the latest startLoggedIn saved.
        return mbp().getString("string_PortalToken", null);
    }
}
