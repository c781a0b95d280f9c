/*
 * Runs the Api facade and the Kotlin timeline calls of HubblePackageKt against a StandInServer
 * holding one camera and a registered user. setUp points both PublicDefines and the saved
 * MBP_SETTINGS server URL at the server. It then initialises ActiveAndroid and Api before
 * registering the user, and each test goes through Api.getInstance() or its service. Asynchronous
 * timeline calls go through events(), which waits on the main looper for their callback.
 */
package base.hubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;


import base.hubble.database.DeviceProfile;
import base.hubble.meapi.PublicDefines;
import base.hubble.meapi.User;

import com.activeandroid.ActiveAndroid;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import retrofit.RetrofitError;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private static final String REG = "010003AABBCCDDEEFF0011";
    private StandInServer server;
    private String key;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(0).start();
        server.addCamera(REG, "Pet", "AABBCCDDEEFF", "0003", 18080, true);
        Context context = RuntimeEnvironment.getApplication();
        PublicDefines.setServerURL(server.getBaseUrl());
        context.getSharedPreferences("MBP_SETTINGS", 0).edit().putString("string_ServerUrl", server.getBaseUrl()).commit();
        ActiveAndroid.initialize(context);
        Api.init(context);
        // The token returned by registering is the api key every test passes.
        key = User.register("ann", "ann@example.com", "secret1").getAuthenticationToken();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void getsDeviceProfilesFromTheServerAndTheCache() {
        List<DeviceProfile> fromServer = Api.getInstance().getDeviceProfiles(key, false);
        assertEquals(1, fromServer.size());
        assertEquals("0003", fromServer.get(0).modelId);
        assertEquals("18080", fromServer.get(0).deviceLocation.getLocalPort1());
        // With the server stopped, the second call (true) can only be answered from what the first
        // call stored.
        server.stop();
        assertEquals(REG, Api.getInstance().getDeviceProfiles(key, true).get(0).registrationId);
    }

    @Test
    public void savesListsAndDeletesNotifications() {
        Intent push = new Intent().putExtra("mac", REG).putExtra("cameraname", "Pet");
        // The notification is built from a push intent's extras; the list gives it back as markup
        // with the camera name in bold before the message.
        Api.getInstance().saveNotification(new HubbleNotification(RuntimeEnvironment.getApplication(), push), "Motion detected");
        assertEquals("<b>Pet</b> - Motion detected", Api.getInstance().getAllNotifications().get(0));
        Api.getInstance().deleteAllNotifications();
        assertTrue(Api.getInstance().getAllNotifications().isEmpty());
    }

    @Test
    public void listsAndDeletesTimelineEvents() throws Exception {
        int first = server.addEvent(REG, 4, "motion", null, null);
        server.addEvent(REG, 1, "sound", null, null);
        DeviceProfile camera = Api.getInstance().getDeviceProfiles(key, false).get(0);
        assertEquals(2, events(cb -> HubblePackageKt.getTimelineEvents(key, 1, 10, cb)).size());
        // Deletes only the first event, by its id, so the device timeline that follows has one
        // left.
        assertEquals(200, HubblePackageKt.deleteTimelineEvent(REG, key, String.valueOf(first)).getStatus());
        assertEquals(1, events(cb -> HubblePackageKt.getTimelineForDevice(key, camera, 1, 10, cb)).size());
        // A null id list deletes all of the camera's events, as the empty timeline after it shows.
        assertEquals(200, Api.getInstance().getService().deleteTimelineEvents(REG, key, null).getStatus());
        assertTrue(events(cb -> HubblePackageKt.getTimelineEvents(key, 1, 10, cb)).isEmpty());
    }

    @Test
    public void aFailedTimelineCallStillCallsBack() throws Exception {
        server.stop();
        // With the server stopped the call fails; events() still gets a callback and returns the
        // null it carried.
        assertNull(events(cb -> HubblePackageKt.getTimelineEvents(key, 1, 10, cb)));
    }

    @Test
    public void theSetupCommandIsSent() {
        // The call may be refused with a RetrofitError; the test only asks that the server
        // recorded it.
        try {
            Api.getInstance().getService().sendSetupCommand();
        } catch (RetrofitError refused) {
            // the stand-in takes no call without an api key
        }
        assertTrue(server.calls().contains("POST /v1/setup"));
    }

    @Test
    public void requestsWriteNoKeyToTheLog() {
        Api.getInstance().getService().getDeviceProfiles(key);
        // ShadowLog holds the messages logged during the test, so none of them may contain the api
        // key.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg != null && item.msg.contains(key));
        }
    }

    /**
     * Runs an asynchronous timeline call and waits for its callback, which comes on the main
     * looper; returns what it got (null for a failed call).
     */
    private static List<Models.TimelineEvent> events(java.util.function.Consumer<kotlin.jvm.functions.Function1<List<? extends Models.TimelineEvent>, kotlin.Unit>> call) throws InterruptedException {
        AtomicReference<List<? extends Models.TimelineEvent>> got = new AtomicReference<>();
        AtomicBoolean called = new AtomicBoolean();
        call.accept(list -> {
            got.set(list);
            called.set(true);
            return kotlin.Unit.INSTANCE;
        });
        // Polls for up to 200 rounds of 25 ms, about five seconds, idling the main looper each
        // round because the callback is posted there.
        for (int i = 0; i < 200 && !called.get(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no callback", called.get());
        // The unchecked cast narrows the wildcard list the callback received to the caller's
        // element type.
        return (List<Models.TimelineEvent>) got.get();
    }
}
