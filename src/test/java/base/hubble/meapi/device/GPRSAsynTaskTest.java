/*
 * Sends one command through GPRSAsynTask to a StandInServer that lists a camera answering on a
 * StandInCamera, and checks the response handed to the task's handler. setUp starts both,
 * initialises ActiveAndroid, and points the saved setting and PublicDefines at the server before
 * Api.init.
 */
package base.hubble.meapi.device;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import base.hubble.Api;
import base.hubble.IAsyncTaskCommonHandler;
import base.hubble.meapi.PublicDefines;
import base.hubble.meapi.User;

import com.activeandroid.ActiveAndroid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import standin.StandInCamera;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GPRSAsynTaskTest {

    private StandInCamera camera;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        camera = new StandInCamera(0).start();
        server = new StandInServer(0).start();
        server.addCamera("01000344334C000001", "Kitchen", "44:33:4C:00:00:01", "0003", camera.getPort(), false);
        Context context = RuntimeEnvironment.getApplication();
        ActiveAndroid.initialize(context);
        context.getSharedPreferences("MBP_SETTINGS", 0).edit().putString("string_ServerUrl", server.getBaseUrl()).commit();
        PublicDefines.setServerURL(server.getBaseUrl());
        Api.init(context);
    }

    @After
    public void tearDown() {
        server.stop();
        camera.stop();
    }

    @Test
    public void offlineCommandIsAcceptedByTheServer() throws Exception {
        String apiKey = User.register("owner", "owner@example.com", "secret").getAuthenticationToken();
        // A one-slot array lets the anonymous handler hand its result back to the test.
        final Object[] delivered = new Object[1];
        GPRSAsynTask task = new GPRSAsynTask(new IAsyncTaskCommonHandler() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute(Object result) {
                delivered[0] = result;
            }

            @Override
            public void onCancelled() {
            }
        });

        // get waits at most 10 seconds for the background work; the result reaches onPostExecute
        // only once the main looper is idled on the next line.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apiKey, "01000344334C000001", "67", "", "0").get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        // The cast fails the test if the task delivered another type, and a null delivery fails on
        // getStatus.
        GPRSSendCommandResponse response = (GPRSSendCommandResponse) delivered[0];
        assertEquals(200, response.getStatus());
        assertTrue(response.getMessage().contains("Success!"));
    }
}
