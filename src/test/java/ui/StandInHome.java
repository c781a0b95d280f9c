package ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.calrizo.syvalia.ui.MainActivity;
import com.jalbebex.devicecommunication.DeviceSingleton;
import com.syvalia.PetCamApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;

import base.hubble.meapi.User;
import standin.StandInCamera;
import standin.StandInServer;

/**
 * A home for the event tests: a new stand-in server for each test's app (so events start empty)
 * with two pet cameras, Kitchen and Garden, answered by one stand-in camera, all on loopback.
 */
public class StandInHome {

    public static final String KITCHEN = "010003AABBCC01";
    public static final String GARDEN = "010003AABBCC02";

    public static StandInServer server;
    private static StandInCamera camera;

    /** The app with its server setting pointed at a new stand-in server before it starts. */
    public static class App extends PetCamApplication {
        @Override
        public void onCreate() {
            try {
                if (camera == null) {
                    camera = new StandInCamera(0).start();
                }
                if (server != null) {
                    server.stop();
                }
                server = new StandInServer(0).start();
                server.addCamera(KITCHEN, "Kitchen", "AABBCCDDEE01", "0003", camera.getPort(), true);
                server.addCamera(GARDEN, "Garden", "AABBCCDDEE02", "0003", camera.getPort(), true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            prefs().edit().putString("string_ServerUrl", server.getBaseUrl()).commit();
            super.onCreate();
        }
    }

    /** A new account logged in (its token stored) with the home's cameras loaded; returns the token. */
    public static String logIn() throws Exception {
        String name = "user" + UUID.randomUUID().toString().substring(0, 8);
        String token = User.register(name, name + "@home.example", "secret").getAuthenticationToken();
        prefs().edit().putString("string_PortalToken", token).putString("string_PortalUsr", name).commit();
        DeviceSingleton.INSTANCE$.init(token, RuntimeEnvironment.getApplication());
        DeviceSingleton.INSTANCE$.update(false).get();
        return token;
    }

    /** The camera list, as the sync leaves it. */
    public static MainActivity cameraList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Runs the main looper, its clock going on 50 ms a turn (for delays and animations), until the
     * condition holds; background work answers in between.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE);
    }
}
