// The start command (README): starts the stand-in cloud service and the stand-in camera on loopback,
// then the app's launcher activity under Robolectric with the app's server setting
// (MBP_SETTINGS string_ServerUrl) pointed at the stand-in, and prints what each screen shows.
// The service knows no account when it starts: with -Duser=NAME -Dpassword=PW the run registers
// that account on the log-in screen, as a user would, and goes on through the post-login sync to
// the camera list.
//
// Start: mvn -B -q test -Dtest=standin.StartApp [-Duser=NAME -Dpassword=PW]
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbebex.petcam.R;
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

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApp.App.class)
public class StartApp {

    private static StandInServer server;

    /** The app, with its server setting pointed at the stand-in before it starts. */
    public static class App extends PetCamApplication {
        @Override
        public void onCreate() {
            getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE).edit()
                    .putString("string_ServerUrl", server.getBaseUrl())
                    .putString("string_TalkbackServerUrl", server.getBaseUrl()).commit();
            super.onCreate();
        }
    }

    static {
        try {
            StandInCamera camera = new StandInCamera(0).start();
            server = new StandInServer(0).start();
            server.addCamera("010003AABBCC01", "Kitchen", "AABBCCDDEE01", "0003", camera.getPort(), true);
            server.addCamera("010003AABBCC02", "Garden", "AABBCCDDEE02", "0003", camera.getPort(), false);
            System.out.println("Stand-in cloud service at " + server.getBaseUrl()
                    + ", stand-in camera at 127.0.0.1:" + camera.getPort());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void start() throws Exception {
        Robolectric.buildActivity(StartActivity.class).setup();
        System.out.println("Launched " + StartActivity.class.getName());
        String user = System.getProperty("user");
        boolean moving = true;
        while (moving) {
            Activity screen = next();
            print(screen);
            // the sync screen moves on by itself; the log-in screen only when the run taps Register
            moving = screen instanceof UserLoginActivity;
            if (screen instanceof LoginOrRegistrationActivity && user != null) {
                ((TextView) screen.findViewById(R.id.login_username)).setText(user);
                ((TextView) screen.findViewById(R.id.login_email)).setText(user + "@home.example");
                ((TextView) screen.findViewById(R.id.login_password)).setText(System.getProperty("password", ""));
                System.out.println("-- tap Register as " + user);
                screen.findViewById(R.id.register_button).performClick();
                user = null;
                moving = true;
            }
        }
    }

    /** The activity the current screen starts, started, waiting up to 20 s for it. */
    private static Activity next() throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                return activity;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no screen came next within 20 s");
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getName() + " shows:");
        print(activity.getWindow().getDecorView(), "  ");
    }

    /** Each shown text, field and image, one a line, indented by depth. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            System.out.println(indent + "[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            System.out.println(indent + "(" + view.getContentDescription() + ")");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (view.getId() == R.id.camera_list) {
                    System.out.println(indent + "camera " + (i + 1) + ":");
                }
                print(group.getChildAt(i), view.getId() == R.id.camera_list ? indent + "    " : indent);
            }
        }
    }
}
