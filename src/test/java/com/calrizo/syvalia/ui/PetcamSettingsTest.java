package com.calrizo.syvalia.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalbebex.devicecommunication.DeviceSingleton;
import com.jalbebex.petcam.R;
import com.jalbebex.ui.PetcamPlayer;
import com.obbefen.registration.LoginOrRegistrationActivity;
import com.obbefen.registration.UserLoginActivity;
import com.syvalia.PetCamApplication;
import com.syvalia.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;

import base.hubble.meapi.Device;
import base.hubble.meapi.User;
import standin.StandInCamera;
import standin.StandInServer;

/**
 * The pet camera settings and their sub-screens, from the camera list, against the stand-in server
 * and a stand-in camera on a loopback address of its own, where it answers on port 8080 (the port
 * these screens call) and takes tones on 51109.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PetcamSettingsTest.App.class)
public class PetcamSettingsTest {

    /**
     * Static so that they outlive each test's application and are shared by every test in the
     * class; created only once, in standIns.
     */
    private static StandInServer server;
    private static StandInCamera camera;
    private static String host;

    /** The app pointed at the stand-ins: server, firmware manifest, the camera's own-network address. */
    public static class App extends PetCamApplication {
        @Override
        public void onCreate() {
            standIns();
            getSharedPreferences("MBP_SETTINGS", MODE_PRIVATE).edit()
                    .putString("string_ServerUrl", server.getBaseUrl())
                    .putString("string_OtaUrl", server.getFirmwareManifestUrl())
                    .putString("string_wifiDirectIp", host).commit();
            super.onCreate();
        }
    }

    private static synchronized void standIns() {
        if (server == null) {
            try {
                host = "127.0.0." + (2 + new Random().nextInt(250));
                camera = new StandInCamera(host, 8080).takeTones().start();
                server = new StandInServer(0).start();
                addCamera("010003AABBCC21", "Porch");
            } catch (Exception e) {
                // Wrapped because onCreate cannot throw checked exceptions; a failed start
                // therefore fails the application's creation.
                throw new RuntimeException(e);
            }
        }
    }

    private static void addCamera(String regId, String name) {
        StandInServer.Camera c = server.addCamera(regId, name, "AABBCCDDEE" + regId.substring(12), "0003", 8080, true);
        c.localIp = host;
        // The version the account reports for the camera; the update tests compare the server's
        // release against it.
        c.firmwareVersion = "01.19.30";
    }

    @Test
    public void settingsShowBatteryMemoryAndVersionFromTheCameraAndTheUpdateCheck() throws Exception {
        // Set on the shared camera before the screen opens, so the first read already returns
        // these values.
        camera.set("batt", "73").set("sd_free", "41");
        // Release equal to the camera's 01.19.30, which the test expects to show as "Updated".
        server.setFirmwareRelease("01.19.30");
        PetcamSettingsFragment settings = openSettings(startLoggedIn(), "Porch");
        // Rows read as "right text | left text". Row 7 is the version, 6 the battery and 5 the
        // memory.
        awaitRow(settings, 7, "Version: 01.19.30 | Updated");
        awaitRow(settings, 6, "Battery Level | 73%");
        awaitRow(settings, 5, "Memory | 41%");
        // Row 3 opens the details screen, which the test expects to show the camera's name.
        click(settings, 3);
        assertEquals("Name: Porch", text(shown(settings).getView(), R.id.petcameraDetails_name));
    }

    @Test
    public void firmwareUpdateInstallsShowsProgressRebootsAndShowsTheNewVersion() throws Exception {
        camera.set("batt", "80").set("firmware_update", "01.20.00");
        // a newer minor version with a lower last part than the camera's 01.19.30
        server.setFirmwareRelease("01.20.00");
        PetcamSettingsFragment settings = openSettings(startLoggedIn(), "Porch");
        awaitRow(settings, 6, "Battery Level | 80%");
        pause(3500); // both update checks have run
        assertEquals("Version: 01.19.30 | Available", row(settings, 7));
        // Tapping the version row asks for confirmation; the dialog's positive button starts the
        // update.
        click(settings, 7);
        positive(ShadowAlertDialog.getLatestAlertDialog());
        // Progress and reboot are read from the message of the dialog showing at that moment,
        // polled until each appears.
        await(() -> "Downloading:50%".equals(dialogMessage()), 10);
        await(() -> "Rebooting".equals(dialogMessage()), 10);
        // Waits up to 40 seconds, longer than the default 10, since the row changes only after the
        // reboot.
        awaitRow(settings, 7, "Version: 01.20.00 | Updated", 40);
        assertEquals("01.20.00", camera.get("version"));
    }

    @Test
    public void firmwareUpdateIsRefusedBelowHalfBattery() throws Exception {
        // Exactly 50 is not above 50, so this is the lowest battery value the refusal covers.
        camera.set("batt", "50");
        server.setFirmwareRelease("01.20.00");
        PetcamSettingsFragment settings = openSettings(startLoggedIn(), "Porch");
        awaitRow(settings, 6, "Battery Level | 50%");
        click(settings, 7);
        assertEquals("Firmware update can not be started. Battery must be above 50%", dialogMessage());
    }

    @Test
    public void firmwareUpdateConfirmedWhenTheCameraNoLongerAnswersLeavesTheScreenAsItWas() throws Exception {
        String shedHost = "127.0.0." + (host.equals("127.0.0.253") ? 254 : 253);
        StandInCamera shed = new StandInCamera(shedHost, 8080).start();
        StandInServer.Camera account = server.addCamera("010003AABBCC24", "Coop", "AABBCCDDEE24", "0003", 8080, true);
        account.localIp = shedHost;
        server.setFirmwareRelease("01.20.00");
        PetcamSettingsFragment settings = openSettings(startLoggedIn(), "Coop");
        awaitRow(settings, 6, "Battery Level | 80%");
        pause(3500); // both update checks have run
        // Stopped only after the update checks, so the row already reads "Available" and the
        // confirmation goes to a camera that no longer answers.
        shed.stop();
        click(settings, 7);
        positive(ShadowAlertDialog.getLatestAlertDialog());
        pause(1000);
        // Null means no dialog is left showing, neither progress nor error.
        assertEquals(null, dialogMessage());
        assertEquals("Version: 01.19.30 | Available", row(settings, 7));
    }

    @Test
    public void firmwareDownloadWhoseProgressIsNoLongerAnsweredKeepsThePollGoing() throws Exception {
        // An address distinct from host; the ternary moves to 252 when host itself is 251.
        String henHost = "127.0.0." + (host.equals("127.0.0.251") ? 252 : 251);
        StandInCamera hen = new StandInCamera(henHost, 8080).set("firmware_update", "01.20.00").start();
        server.addCamera("010003AABBCC26", "Henhouse", "AABBCCDDEE26", "0003", 8080, true).localIp = henHost;
        server.setFirmwareRelease("01.20.00");
        PetcamSettingsFragment settings = openSettings(startLoggedIn(), "Henhouse");
        awaitRow(settings, 6, "Battery Level | 80%");
        pause(3500); // both update checks have run
        click(settings, 7);
        // Gathers exceptions thrown on any thread without a handler, so a crash in background
        // polling fails the assertion instead of disappearing.
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            positive(ShadowAlertDialog.getLatestAlertDialog());
            await(() -> "Downloading".equals(dialogMessage()), 10);
            hen.stop();
            pause(2500); // the first progress query has gone unanswered
        } finally {
            // Restored in finally so later tests in the same JVM do not inherit the capturing
            // handler.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(new ArrayList<Throwable>(), crashes);
        // The dialog still shows "Downloading", so the unanswered query neither closes it nor ends
        // the poll.
        assertEquals("Downloading", dialogMessage());
    }

    @Test
    public void settingsOpenedWithNoCameraSelectedGoBackToTheList() throws Exception {
        MainActivity main = startLoggedIn();
        // With no device selected, each of the three settings screens below is expected to send
        // the user back to the camera list.
        DeviceSingleton.INSTANCE$.setSelectedDevice(null);
        main.switchToPetCameraSettingsFragment();
        assertTrue(shown(main) instanceof MainActivity.DeviceListFragment);
        main.switchToFragment(new PetcamBarkGpsSettingsFragment());
        assertTrue(shown(main) instanceof MainActivity.DeviceListFragment);
        main.switchToFragment(new PetcamFenceSettingsFragment());
        assertTrue(shown(main) instanceof MainActivity.DeviceListFragment);
    }

    @Test
    public void wifiDirectModeSwitchesTheCameraToItsOwnNetwork() throws Exception {
        MainActivity main = startLoggedIn();
        // Row 4 is the Wi-Fi direct mode switch.
        click(openSettings(main, "Porch"), 4);
        assertEquals("Switching Camera Mode...", ShadowToast.getTextOfLatestToast());
        // The expected SSID holds the model "0003" and the MAC's last characters "DDEE21", both
        // set in addCamera.
        assertEquals("PetCamera-0003DDEE21", mbp().getString("string_currentSSID", null));
        assertEquals("Porch", mbp().getString("direct_cam_name", null));
        assertTrue(camera.commands().contains("wifidirect_mode"));
        WifiManager wifi = (WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // WifiManager stores SSIDs in double quotes, hence the quoted form; the network added is
        // the first configured one.
        assertEquals("\"PetCamera-0003DDEE21\"", wifi.getConfiguredNetworks().get(0).SSID);
        assertTrue(shown(main) instanceof PetcamPlayer);
    }

    @Test
    public void removeTakesTheCameraOffTheAccountAndGoesBackToTheList() throws Exception {
        // Its own camera, so removing it does not take "Porch" away from the other tests.
        addCamera("010003AABBCC22", "Shed");
        final MainActivity main = startLoggedIn();
        openSettings(main, "Shed");
        shadowOf(main).clickMenuItem(R.id.remove_camera_actionbar_item);
        positive(ShadowAlertDialog.getLatestAlertDialog());
        await(() -> shown(main) instanceof MainActivity.DeviceListFragment, 10);
        // Checked with the current account's token; a 404 means the server no longer has the
        // camera for it.
        assertEquals(404, Device.getCameraInfo(token(), "010003AABBCC22").getStatus());
    }

    @Test
    public void removeOnTheCamerasOwnNetworkClearsItReconnectsAndLogsOut() throws Exception {
        addCamera("010003AABBCC23", "Barn");
        // A value distinct from the reset value awaited below, so the wait shows the removal
        // actually wrote to the camera.
        camera.set("fence_settings", "1,1,70,150,400,20");
        MainActivity main = startLoggedIn();
        // the phone left its home network for the camera's own, as the Wi-Fi direct switch does
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"Home\"";
        // A saved "Home" network gives the app somewhere to reconnect to after removal.
        wifi.addNetwork(home);
        WifiInfo direct = ShadowWifiInfo.newInstance();
        // The phone is shown as connected to the camera's own network, whose name follows the
        // pattern checked in the Wi-Fi direct test.
        shadowOf(direct).setSSID("PetCamera-0003DDEE23");
        shadowOf(wifi).setConnectionInfo(direct);
        mbp().edit().putString("string_lastSSID", "Home").commit();
        openSettings(main, "Barn");
        shadowOf(main).clickMenuItem(R.id.remove_camera_actionbar_item);
        positive(ShadowAlertDialog.getLatestAlertDialog());
        // The fence values are expected to be reset on the camera before the phone leaves its
        // network.
        await(() -> "1,1,50,101,301,10".equals(camera.get("fence_settings")), 10);
        // Until this SSID changes, the app has not yet seen the phone back on "Home" and does not
        // move on to login.
        shadowOf(direct).setSSID("Home"); // the phone is back on its network
        awaitStarted(LoginOrRegistrationActivity.class, 20);
        assertTrue(main.isFinishing());
        // A newly registered account is used for the check, since the first one has been logged
        // out.
        String otherAccount = User.register("barn", "barn@home.example", "secret").getAuthenticationToken();
        assertEquals(404, Device.getCameraInfo(otherAccount, "010003AABBCC23").getStatus());
    }

    @Test
    public void generalSettingsAreSaved() throws Exception {
        PetcamSettingsFragment settings = openSettings(startLoggedIn(), "Porch");
        click(settings, 0);
        View general = shown(settings).getView();
        // Toggles the clock setting, later saved as "1".
        general.findViewById(R.id.petcamSettins_clockRight).performClick();
        general.findViewById(R.id.petcamGeneralSettings_recordingLayout).performClick();
        AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's seek bar is found by searching its view tree, as it has no id used here.
        seekBar(cancelled.getWindow().getDecorView()).setProgress(4);
        // Cancelled, so progress 4 must not be applied; the reopened dialog, confirmed unchanged,
        // shows the default "1min".
        cancelled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        general.findViewById(R.id.petcamGeneralSettings_recordingLayout).performClick();
        positive(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("1min", text(general, R.id.petcamGeneralSettings_recordingRight));
        general.findViewById(R.id.petcamGeneralSettings_recordingLayout).performClick();
        AlertDialog timeOut = ShadowAlertDialog.getLatestAlertDialog();
        // Progress 2 is expected to be saved as "3min".
        seekBar(timeOut.getWindow().getDecorView()).setProgress(2);
        positive(timeOut);
        general.findViewById(R.id.petcamSettins_units_Right).performClick();
        general.findViewById(R.id.buttonSave).performClick();
        assertEquals("Save Successful", dialogMessage());
        SharedPreferences my = settings.getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // Joined into one string so a single assertion checks record, clock and units together.
        assertEquals("3min 1 1", my.getString("record", null) + " " + my.getString("clock", null) + " " + my.getString("units", null));
    }

    @Test
    public void barkGpsSettingsAreReadSentBackAndSaved() throws Exception {
        // The fourth field, 2, is expected to show as "Fencing".
        camera.set("bark_gps_settings", "1,1,1,2,10");
        PetcamSettingsFragment settings = openSettings(startLoggedIn(), "Porch");
        click(settings, 1);
        final View gps = shown(settings).getView();
        await(() -> "Fencing".equals(text(gps, R.id.petcamBarkGpsSettings_GpsModeRight)), 10);
        // the values read go back to the camera, with bark detection off
        await(() -> "0,0,1,2,10".equals(camera.get("bark_gps_settings")), 10);
        gps.findViewById(R.id.GPS_mode).performClick();
        AlertDialog mode = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) mode.findViewById(R.id.dialog_motiondetection_seekbar)).setProgress(1);
        positive(mode);
        gps.findViewById(R.id.petcamBarkGpsSettings_buttonSave).performClick();
        positive(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Tracking", settings.getActivity().getSharedPreferences("SETGPS", Context.MODE_PRIVATE).getString("gpsvalues", null));
        await(() -> "0,0,1,1,10".equals(camera.get("bark_gps_settings")), 10);
    }

    @Test
    public void barkGpsSettingsTheCameraHasNotYetAreNotReadAndNotSent() throws Exception {
        // "-1" is treated as the camera having no settings yet.
        camera.set("bark_gps_settings", "-1");
        // Counts commands already recorded, so the wait below sees only those sent after this
        // point.
        int seen = camera.commands().size();
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            PetcamSettingsFragment settings = openSettings(startLoggedIn(), "Porch");
            click(settings, 1);
            await(() -> camera.commands().subList(seen, camera.commands().size()).contains("get_bark_gps_settings"), 10);
            // Gives any reply handling and sending time to run before the assertions.
            pause(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(new ArrayList<Throwable>(), crashes);
        // Unchanged, so nothing was sent back after the "-1" reply.
        assertEquals("-1", camera.get("bark_gps_settings"));
    }

    @Test
    public void fenceDistancesAreReadChangedShownInFeetAndSavedToTheCamera() throws Exception {
        camera.set("fence_settings", "1,1,60,150,400,20");
        MainActivity main = startLoggedIn();
        // Units "1" makes the screen show feet.
        main.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("units", "1").commit();
        PetcamSettingsFragment settings = openSettings(main, "Porch");
        click(settings, 2);
        final View fence = shown(settings).getView();
        // The expected feet are the stored distances times about 3.28, with the fraction dropped:
        // 60 gives 196, 150 gives 492, 400 gives 1312 and 20 gives 65.
        await(() -> "196ft".equals(text(fence, R.id.petcamFenceSettings_narrowRight)), 10);
        assertEquals("492ft 1312ft 65ft", text(fence, R.id.petcamFenceSettings_mediumRight) + " "
                + text(fence, R.id.petcamFenceSettings_largeRight) + " " + text(fence, R.id.petcamFenceSettings_toleranceRight));
        fence.findViewById(R.id.petcamFenceSettings_narrow).performClick();
        AlertDialog narrow = ShadowAlertDialog.getLatestAlertDialog();
        // Progress 30 is expected to become 80, shown as 262ft (80 × 3.28 ≈ 262.5) and saved as
        // the third field.
        seekBar(narrow.getWindow().getDecorView()).setProgress(30);
        positive(narrow);
        assertEquals("262ft", text(fence, R.id.petcamFenceSettings_narrowRight));
        fence.findViewById(R.id.petcamFenceSettings_buttonSave).performClick();
        await(() -> "1,1,80,150,400,20".equals(camera.get("fence_settings")), 10);
        assertEquals("1,1,80,150,400,20", main.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("fence_value", null));
    }

    @Test
    public void fenceSavedWithoutAValidReplyFromTheCameraSendsTheSavedDistances() throws Exception {
        camera.set("fence_settings", "-1");
        int seen = camera.commands().size();
        MainActivity main = startLoggedIn();
        // The saved distances that the save button is expected to send when the camera answered
        // "-1".
        main.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("fence_value", "1,1,60,150,400,20").commit();
        PetcamSettingsFragment settings = openSettings(main, "Porch");
        click(settings, 2);
        final View fence = shown(settings).getView();
        await(() -> camera.commands().subList(seen, camera.commands().size()).contains("get_fence_settings"), 10);
        // Lets the "-1" reply be handled before saving, so the save takes the saved-values path.
        pause(500);
        fence.findViewById(R.id.petcamFenceSettings_buttonSave).performClick();
        await(() -> "1,1,60,150,400,20".equals(camera.get("fence_settings")), 10);
        assertEquals("1,1,60,150,400,20", main.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("fence_value", null));
    }

    @Test
    public void fenceDistancesOfAnOfflineCameraShowTheSavedValuesInFeet() throws Exception {
        // Online flag false and the shared host: the screen is expected to use the saved values,
        // not the camera's.
        server.addCamera("010003AABBCC25", "Field", "AABBCCDDEE25", "0003", 8080, false).localIp = host;
        MainActivity main = startLoggedIn();
        main.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("units", "1")
                .putString("fence_value", "1,1,60,150,400,20").commit();
        PetcamSettingsFragment settings = openSettings(main, "Field");
        click(settings, 2);
        View fence = shown(settings).getView();
        assertEquals("196ft 492ft 1312ft 65ft", text(fence, R.id.petcamFenceSettings_narrowRight) + " " + text(fence, R.id.petcamFenceSettings_mediumRight)
                + " " + text(fence, R.id.petcamFenceSettings_largeRight) + " " + text(fence, R.id.petcamFenceSettings_toleranceRight));
    }

    @Test
    public void toneIsRecordedPlayedRetakenAndUploadedAndTheDefaultPlaysWhenNoneIsRecorded() throws Exception {
        final List<DataSource> played = new ArrayList<>();
        // Makes a raw resource's data source comparable by its offset, so the assertion below can
        // match the warning tone.
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        // Records every source the media player opens, in order, and gives each a 500 ms duration
        // so playback can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        PetcamSettingsFragment settings = openSettings(startLoggedIn(), "Porch");
        click(settings, 1);
        shown(settings).getView().findViewById(R.id.petcamBarkGpsSettings_recordMessage).performClick();
        Fragment record = shown(settings);
        View tones = record.getView();
        tones.findViewById(R.id.petcamRecordMessage_warningTone).performClick();
        tones.findViewById(R.id.petcamRecordMessage_playButton).performClick();
        AssetFileDescriptor warning = record.getResources().openRawResourceFd(R.raw.baddog);
        // The first source played is the bundled warning tone.
        assertEquals(DataSource.toDataSource(warning.getFileDescriptor(), warning.getStartOffset(), warning.getLength()), played.get(0));
        warning.close();
        tones.findViewById(R.id.petcamRecordMessage_stopButton).performClick();

        tones.findViewById(R.id.petcamRecordMessage_rewardTone).performClick();
        tones.findViewById(R.id.petcamRecordMessage_recordButton).performClick();
        // The expected recording path: external storage, named after the camera's registration id.
        File reward = new File(Environment.getExternalStorageDirectory(), "010003AABBCC21-PetcamRewardTone.mp4");
        record(tones, reward, "first take");
        tones.findViewById(R.id.petcamRecordMessage_buttonPlay).performClick();
        // Play after recording opens the recorded file, the second source played.
        assertEquals(DataSource.toDataSource(reward.getAbsolutePath()), played.get(1));
        assertEquals("Start play the recording...", ShadowToast.getTextOfLatestToast());
        tones.findViewById(R.id.petcamRecordMessage_buttonStop).performClick();
        tones.findViewById(R.id.petcamRecordMessage_buttonRetake).performClick();
        // Overwrites the file, so the upload below must carry the second take.
        record(tones, reward, "second take");
        tones.findViewById(R.id.petcamRecordMessage_buttonUpload).performClick();
        await(() -> camera.getTone("reward_send1") != null, 10);
        // The camera stores uploaded tones by name; only the second take's bytes are expected
        // there.
        assertArrayEquals("second take".getBytes(), camera.getTone("reward_send1"));
    }

    /** Records a take; the microphone's part, writing the file, is the test's. */
    private static void record(View tones, File file, String sound) throws Exception {
        tones.findViewById(R.id.petcamRecordMessage_microphone_start).performClick();
        assertEquals("Start recording...", ShadowToast.getTextOfLatestToast());
        // Creates the external storage directory, which may not exist yet in the test environment.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), sound.getBytes());
        tones.findViewById(R.id.petcamRecordMessage_microphone_stop).performClick();
        assertEquals("Stop recording...", ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- the flow, as the app joins it

    private static MainActivity startLoggedIn() throws Exception {
        // A random eight-character suffix gives each test its own account on the shared server.
        String name = "user" + UUID.randomUUID().toString().substring(0, 8);
        String token = User.register(name, name + "@home.example", "secret").getAuthenticationToken();
        // Storing the token and user name first lets the start screen move on to login without
        // typing.
        mbp().edit().putString("string_PortalToken", token).putString("string_PortalUsr", name).commit();
        // Each activity is built from the intent the previous one started, taken with
        // awaitStarted, to follow the app's own start chain.
        Robolectric.buildActivity(StartActivity.class).setup();
        Robolectric.buildActivity(UserLoginActivity.class, awaitStarted(UserLoginActivity.class, 30)).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, awaitStarted(MainActivity.class, 30)).setup().get();
        // Runs work posted during start-up, such as loading the camera list.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Taps the settings button of the camera's row in the list (as the list draws it, on screen or not). */
    private static PetcamSettingsFragment openSettings(MainActivity main, String camera) {
        ListView list = (ListView) main.findViewById(R.id.camera_list);
        for (int i = 0; i < list.getCount(); i++) {
            // A fresh row view from the adapter, not a child of the list, so rows off screen can
            // be found too.
            View row = list.getAdapter().getView(i, null, list);
            if (camera.equals(text(row, R.id.textViewCameraName))) {
                row.findViewById(R.id.list_row_camera_setting_camSettingBtn).performClick();
            }
        }
        return (PetcamSettingsFragment) shown(main);
    }

    /**
     * Idles first so pending fragment transactions are committed before the holder is queried.
     */
    private static Fragment shown(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.main_view_holder);
    }

    /**
     * Reaches the fragment holder through the fragment's activity, which must be a MainActivity.
     */
    private static Fragment shown(Fragment from) {
        return shown((MainActivity) from.getActivity());
    }

    /** Settings row i as "label | value", as the list draws it. */
    private static String row(PetcamSettingsFragment settings, int i) {
        ListView list = (ListView) settings.getView().findViewById(R.id.petcamSettings_listViewSettings);
        View row = list.getAdapter().getView(i, null, list);
        return text(row, R.id.text_right) + " | " + text(row, R.id.text_left);
    }

    private static void click(PetcamSettingsFragment settings, int i) {
        ListView list = (ListView) settings.getView().findViewById(R.id.petcamSettings_listViewSettings);
        // Position and id are both i; the looper is idled so the click's navigation or dialog
        // takes effect before returning.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Uses the default 10-second timeout.
     */
    private static void awaitRow(PetcamSettingsFragment settings, int i, String shown) throws Exception {
        awaitRow(settings, i, shown, 10);
    }

    private static void awaitRow(final PetcamSettingsFragment settings, final int i, final String shown, int seconds) throws Exception {
        await(() -> shown.equals(row(settings, i)), seconds);
    }

    private static String text(View in, int id) {
        // Throws if the id is missing or is not a TextView.
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search: returns the view itself if it is a SeekBar, else the first one found
     * among its descendants, or null.
     */
    private static SeekBar seekBar(View in) {
        if (in instanceof SeekBar) return (SeekBar) in;
        for (int i = 0; in instanceof ViewGroup && i < ((ViewGroup) in).getChildCount(); i++) {
            SeekBar found = seekBar(((ViewGroup) in).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static void positive(AlertDialog dialog) {
        // Idles after the click so work posted by the button runs before the caller checks
        // results.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the dialog shown last, while it shows. */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        CharSequence message = ((ShadowAlertDialog) Shadow.extract(dialog)).getMessage();
        return message == null ? null : message.toString();
    }

    private static Intent awaitStarted(final Class<? extends Activity> next, int seconds) throws Exception {
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, seconds);
        // getNextStartedActivity removes the intent it returns, so the next wait sees only
        // activities started afterwards.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails if the started activity is not the expected one.
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the main looper until the condition holds (background work answers in between). */
    private static void await(Callable<Boolean> condition, int seconds) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    /**
     * Same loop as await without a condition, for waits whose outcome is that nothing changes.
     */
    private static void pause(long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static SharedPreferences mbp() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE);
    }

    /**
     * The token that the most recent startLoggedIn stored.
     */
    private static String token() {
        return mbp().getString("string_PortalToken", null);
    }
}
