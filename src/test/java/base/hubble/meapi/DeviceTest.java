/*
 * Calls the static Device methods against a StandInServer with one camera, pointing only
 * PublicDefines at it, without initialising Api or ActiveAndroid. Tests check HTTP status codes,
 * the server's own camera record and the parsed responses. setUp registers a user first, and that
 * user's token is the key every call passes.
 */
package base.hubble.meapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import base.hubble.meapi.device.CreateSessionKeyResponse;
import base.hubble.meapi.device.CreateTalkbackSessionResponse;
import base.hubble.meapi.device.GetTimelineEventsResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private static final String REG = "010003AABBCCDDEEFF0011";
    private StandInServer server;
    private StandInServer.Camera camera;
    private String key;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(0).start();
        PublicDefines.setServerURL(server.getBaseUrl());
        camera = server.addCamera(REG, "Pet", "AABBCCDDEEFF", "0003", 18080, true);
        key = User.register("ann", "ann@example.com", "secret1").getAuthenticationToken();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listsReadsRenamesAndDeletesCameras() throws Exception {
        assertEquals(200, Device.getOwnCamList(key).getStatus());
        assertEquals(200, Device.getCameraInfo(key, REG).getStatus());
        assertEquals(200, Device.changeCameraName(key, REG, "Kitchen").getStatus());
        // camera is the server's own record, so the rename is checked where the server stored it.
        assertEquals("Kitchen", camera.name);
        assertEquals(200, Device.delete(key, REG).getStatus());
        // Once deleted, the registration id is unknown to the server, which answers 404.
        assertEquals(404, Device.getCameraInfo(key, REG).getStatus());
    }

    @Test
    public void listsAndDeletesTimelineEvents() throws Exception {
        int first = server.addEvent(REG, 4, "motion", null, "http://127.0.0.1/1.jpg");
        server.addEvent(REG, 4, "motion", null, "http://127.0.0.1/2.jpg");
        server.addEvent(REG, 1, "sound", null, null);
        // Filtering on alert type 4 returns the two motion events of the three, with the one added
        // last first.
        GetTimelineEventsResponse motion = Device.getTimelineEvents(key, REG, null, null, "4", 1, -1);
        assertEquals(2, motion.getEvents().length);
        assertEquals("http://127.0.0.1/2.jpg", motion.getEvents()[0].getData()[0].getImage());
        // Deleting one of three events leaves two in the unfiltered list.
        assertEquals(200, Device.deleteEvents(key, REG, String.valueOf(first)).getStatus());
        assertEquals(2, Device.getTimelineEvents(key, REG).getEvents().length);
    }

    @Test
    public void createsRelayAndTalkbackSessions() throws Exception {
        // The session key response carries back the registration id it was asked for.
        CreateSessionKeyResponse session = Device.getSessionKey(key, REG, "browser");
        assertEquals(REG, session.getData().getRegistrationID());
        assertNotNull(session.getData().getSessionKey());
        CreateTalkbackSessionResponse talkback = Device.createTalkbackSession(key, REG);
        assertNotNull(talkback.getData().getSession_key());
        assertNotNull(talkback.getData().getStream_id());
    }
}
