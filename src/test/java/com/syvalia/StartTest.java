/*
 * Walks the app's start under Robolectric: StartActivity, then login or registration or the sync
 * activity, then MainActivity with its camera list, against a StandInServer holding an online
 * Kitchen and an offline Garden that share one StandInCamera port. Activities are not chained by
 * the framework here: follow() waits for the Intent the app started, checks its target class and
 * builds the next activity from it. await() joins the app's background network work by idling the
 * main looper and sleeping between checks. PetcamTest reuses startLoggedIn, await, follow and
 * shown.
 */
package com.syvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calrizo.syvalia.ui.MainActivity;
import com.calrizo.syvalia.ui.PetcamSettingsFragment;
import com.jalbebex.petcam.R;
import com.jalbebex.ui.PetcamPlayer;
import com.obbefen.registration.LoginOrRegistrationActivity;
import com.obbefen.registration.UserLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.UUID;
import java.util.concurrent.Callable;

import base.hubble.meapi.User;
import standin.StandInCamera;
import standin.StandInServer;

/**
 * The start, from the launcher, against the stand-in server (two cameras of the home: one online,
 * one offline) and the stand-in camera, on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartTest.StandInApp.class)
public class StartTest {

    /**
     * Built once by server() and shared by every test in this class.
     */
    private static StandInServer server;

    /** The app with its server setting pointed at the stand-in server before it starts. */
    public static class StandInApp extends PetCamApplication {
        @Override
        public void onCreate() {
            // Both the server URL and the firmware manifest URL are committed before
            // super.onCreate() so the app reads them when it initialises.
            getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE).edit()
                    .putString("string_ServerUrl", server().getBaseUrl())
                    .putString("string_OtaUrl", server().getFirmwareManifestUrl()).commit();
            super.onCreate();
        }
    }

    static synchronized StandInServer server() {
        if (server == null) {
            try {
                StandInCamera camera = new StandInCamera(0).start();
                server = new StandInServer(0).start();
                // Both cameras use the same port; online Kitchen and offline Garden give the list
                // "Kitchen Online | Garden Offline".
                server.addCamera("010003AABBCC01", "Kitchen", "AABBCCDDEE01", "0003", camera.getPort(), true);
                server.addCamera("010003AABBCC02", "Garden", "AABBCCDDEE02", "0003", camera.getPort(), false);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return server;
    }

    @Test
    public void withoutTokenRegisterThenLogInListsTheCameras() throws Exception {
        LoginOrRegistrationActivity login = follow(launch(), LoginOrRegistrationActivity.class);
        // A random name keeps registrations from clashing on the shared server across tests.
        String name = "user" + UUID.randomUUID().toString().substring(0, 8);
        fill(login, name, name + "@home.example", "secret");
        login.findViewById(R.id.register_button).performClick();
        Intent sync = awaitStarted(UserLoginActivity.class);
        // Registration stores the token and user name and passes the same token to the sync
        // activity as userToken.
        assertEquals(prefs().getString("string_PortalToken", null), sync.getStringExtra("userToken"));
        assertEquals(name, prefs().getString("string_PortalUsr", null));

        // A fresh login activity logs in with the name just registered and an empty email.
        login = Robolectric.buildActivity(LoginOrRegistrationActivity.class).setup().get();
        fill(login, name, "", "secret");
        login.findViewById(R.id.login_button).performClick();
        UserLoginActivity syncing = follow(login, UserLoginActivity.class);
        MainActivity main = follow(syncing, MainActivity.class);
        // The default 0 means no app id yet; a positive one shows the push registration reached
        // the server.
        await(new Callable<Boolean>() {
            public Boolean call() {
                // the app id the stand-in server gave when the push registration reached it
                return prefs().getLong("long_push_notification_app_id", 0) > 0;
            }
        });
        assertEquals("Kitchen Online | Garden Offline", rows(main));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStays() throws Exception {
        LoginOrRegistrationActivity login = follow(launch(), LoginOrRegistrationActivity.class);
        fill(login, "nobody", "", "wrong");
        login.findViewById(R.id.login_button).performClick();
        final TextView error = (TextView) login.findViewById(R.id.login_error);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return error.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("Invalid login or password", error.getText().toString());
        assertFalse(login.isFinishing());
        // Nothing was started, so the app stays on the login screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void withStoredTokenGoesThroughTheSyncToTheList() throws Exception {
        MainActivity main = startLoggedIn();
        assertEquals("Kitchen Online | Garden Offline", rows(main));
    }

    @Test
    public void tapACameraInTheListOpensItsLiveView() throws Exception {
        MainActivity main = startLoggedIn();
        row(main, 0).findViewById(R.id.list_row_camera_setting_imageCamera).performClick();
        assertTrue(shown(main) instanceof PetcamPlayer);
    }

    @Test
    public void logOutEndsTheSessionAndTheNextAccountRegistersForItsOwnPushes() throws Exception {
        MainActivity main = startLoggedIn();
        final String token = prefs().getString("string_PortalToken", null);
        // Waits for a registration id first, so firstApp is the app id of this account's
        // registration.
        await(() -> !prefs().getString("registration_id", "").isEmpty());
        final long firstApp = prefs().getLong("long_push_notification_app_id", 0);
        shadowOf(main).clickMenuItem(R.id.action_logout);
        follow(main, LoginOrRegistrationActivity.class);
        assertTrue(main.isFinishing());
        assertNull(prefs().getString("string_PortalToken", null));
        // The old token is refused by the server with 401 once the logout has reached it.
        await(() -> User.getUserInfo(token).getStatus() == 401);
        // a second account logs in on the same phone
        startLoggedIn();
        await(() -> prefs().getLong("long_push_notification_app_id", 0) > 0);
        // The second account got an app id of its own.
        assertTrue(firstApp != prefs().getLong("long_push_notification_app_id", 0));
    }

    @Test
    public void tapOnAPetCamerasSettingsButtonInTheListOpensPetcamSettingsFragment() throws Exception {
        MainActivity main = startLoggedIn();
        row(main, 0).findViewById(R.id.list_row_camera_setting_camSettingBtn).performClick();
        assertTrue(shown(main) instanceof PetcamSettingsFragment);
    }

    // ---------------------------------------------------------------- the flow, as the app joins it

    static MainActivity startLoggedIn() throws Exception {
        // Registers a fresh user directly through User.register, stores the token and name in the
        // app's settings, then launches and follows through the sync activity to MainActivity.
        String name = "user" + UUID.randomUUID().toString().substring(0, 8);
        String token = User.register(name, name + "@home.example", "secret").getAuthenticationToken();
        prefs().edit().putString("string_PortalToken", token).putString("string_PortalUsr", name).commit();
        return follow(follow(launch(), UserLoginActivity.class), MainActivity.class);
    }

    static Activity launch() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    /** Waits for the activity that from starts, checks its class and starts it. */
    static <T extends Activity> T follow(Activity from, Class<T> next) throws Exception {
        // The intent comes from the application's queue of started activities; it is checked
        // against next, then built and set up, and the looper idled.
        Intent intent = awaitStarted(next);
        T activity = Robolectric.buildActivity(next, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static Intent awaitStarted(Class<? extends Activity> next) throws Exception {
        // peekNextStartedActivity leaves the intent queued; getNextStartedActivity then takes it,
        // so the next follow sees the following one.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the main looper until the condition holds (background work answers in between). */
    static void await(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds with a 20 ms sleep each, about ten seconds plus idle time, before
        // failing with "timed out".
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private static void fill(Activity login, String name, String email, String password) {
        ((TextView) login.findViewById(R.id.login_username)).setText(name);
        ((TextView) login.findViewById(R.id.login_email)).setText(email);
        ((TextView) login.findViewById(R.id.login_password)).setText(password);
    }

    static View row(MainActivity main, int i) {
        // Child i of the list, so only rows currently laid out can be reached.
        ListView list = (ListView) main.findViewById(R.id.camera_list);
        return list.getChildAt(i);
    }

    /** Each row as "name state", as the list shows it. */
    private static String rows(MainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.camera_list);
        assertNotNull(list);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A separator goes before every row but the first, giving "Kitchen Online | Garden
            // Offline".
            shown.append(i > 0 ? " | " : "")
                    .append(((TextView) row.findViewById(R.id.textViewCameraName)).getText())
                    .append(' ')
                    .append(((TextView) row.findViewById(R.id.list_row_camera_ImageView_CameraStatus)).getText());
        }
        return shown.toString();
    }

    static Fragment shown(MainActivity main) {
        // Idles first so pending fragment transactions are committed, then returns whatever
        // fragment sits in main_view_holder.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.main_view_holder);
    }

    static SharedPreferences prefs() {
        // The same MBP_SETTINGS file the application subclasses write the server URL into.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE);
    }

}
