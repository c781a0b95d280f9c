/*
 * Tests the DeviceSingleton registry against a StandInServer account that holds two cameras.
 * Kitchen is served by a running StandInCamera, while Garden's port has nothing listening. setUp
 * points the settings preference and PublicDefines at the server and initialises ActiveAndroid and
 * Api. The test registers a user, initialises the singleton with the token and refreshes its
 * device list. It then checks listing, lookup and selection, and that commands to the unreachable
 * Garden fail.
 */
package com.jalbebex.devicecommunication;

import android.content.Context;

import base.hubble.Api;
import base.hubble.meapi.PublicDefines;
import base.hubble.meapi.User;

import com.activeandroid.ActiveAndroid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import kotlin.Pair;
import standin.StandInCamera;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceSingletonTest {

    private StandInCamera camera;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        camera = new StandInCamera(0).start();
        server = new StandInServer(0).start();
        server.addCamera("01000344334C000001", "Kitchen", "44:33:4C:00:00:01", "0003", camera.getPort(), true);
        // closedPort gives Garden a port that was free a moment ago and now has no listener, so
        // connections to it are refused.
        server.addCamera("01000344334C000002", "Garden", "44:33:4C:00:00:02", "0003", closedPort(), false);
        Context context = RuntimeEnvironment.getApplication();
        ActiveAndroid.initialize(context);
        // The server's base URL is stored both in the MBP_SETTINGS preferences and in
        // PublicDefines before Api.init is called.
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
    public void registryListsSelectsAndFindsTheAccountsCameras() throws Exception {
        String apiKey = User.register("owner", "owner@example.com", "secret").getAuthenticationToken();
        DeviceSingleton.INSTANCE$.init(apiKey, RuntimeEnvironment.getApplication());
        // get blocks until the refresh started by update has finished, so the checks below see the
        // fetched list.
        DeviceSingleton.INSTANCE$.update(false).get();

        assertEquals(2, DeviceSingleton.INSTANCE$.getDevices().size());
        assertTrue(DeviceSingleton.INSTANCE$.isConnected());
        Device garden = DeviceSingleton.INSTANCE$.getDeviceByName("Garden");
        // Lookup by name and lookup by registration id must return the same Device instance, not
        // just an equal one.
        assertSame(garden, DeviceSingleton.INSTANCE$.getDeviceByRegId("01000344334C000002"));
        DeviceSingleton.INSTANCE$.setSelectedDevice(garden);
        assertSame(garden, DeviceSingleton.INSTANCE$.getSelectedDevice());

        // With Garden unreachable, the value query returns the pair ("error", -1) and the setter
        // reports failure.
        assertEquals(new Pair<String, Object>("error", -1), garden.sendCommandGetValue("get_version", null, null));
        assertFalse(garden.sendCommandGetSuccess("set_brightness", "7", null));
    }

    private static int closedPort() throws Exception {
        // Binding to port 0 reserves a free port, and try-with-resources closes the socket on
        // return, leaving that port unused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
