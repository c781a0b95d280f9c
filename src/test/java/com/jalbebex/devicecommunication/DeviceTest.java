/*
 * Tests Device commands, availability checks, equality and Wi-Fi setup against a StandInServer
 * account with one camera, Kitchen, served by a StandInCamera. setUp points the app at the server,
 * registers a user and builds a DeviceFactory from the token. Devices come either from
 * factory.getDevices or from a DeviceProfile fetched through Api, edited, and passed to
 * factory.build. Several tests read a value back directly from the camera or through the server,
 * to confirm what a setter stored.
 */
package com.jalbebex.devicecommunication;

import android.content.Context;

import base.hubble.Api;
import base.hubble.database.DeviceProfile;
import base.hubble.meapi.PublicDefines;
import base.hubble.meapi.User;

import com.activeandroid.ActiveAndroid;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;
import com.jalbebex.actors.Actor;
import com.jalbebex.devicecommunication.models.AuthenticationMode;
import com.jalbebex.devicecommunication.models.WifiAccessPoint;
import com.jalbebex.registration.tasks.comm.UDTRequestSendRecvTask;
import com.syvalia.PetCamDeviceCommunicator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import standin.StandInCamera;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    private StandInCamera camera;
    private StandInServer server;
    private DeviceFactory factory;

    @Before
    public void setUp() throws Exception {
        camera = new StandInCamera(0).start();
        server = new StandInServer(0).start();
        server.addCamera("01000344334C000001", "Kitchen", "44:33:4C:00:00:01", "0003", camera.getPort(), true);
        Context context = RuntimeEnvironment.getApplication();
        ActiveAndroid.initialize(context);
        context.getSharedPreferences("MBP_SETTINGS", 0).edit().putString("string_ServerUrl", server.getBaseUrl()).commit();
        PublicDefines.setServerURL(server.getBaseUrl());
        Api.init(context);
        String apiKey = User.register("owner", "owner@example.com", "secret").getAuthenticationToken();
        factory = new DeviceFactory(apiKey, context);
    }

    @After
    public void tearDown() {
        server.stop();
        camera.stop();
    }

    @Test
    public void localCommandReadsBackWhatWasSet() throws Exception {
        Device device = factory.getDevices(false).get(0);

        // A setter reports only success or failure. The matching getter returns a pair of the
        // command name and the stored value, parsed to the integer 7.
        assertTrue(device.sendCommandGetSuccess("set_brightness", "7", null));
        assertEquals(new Pair<String, Object>("get_brightness", 7), device.sendCommandGetValue("get_brightness", null, null));

        final SettableFuture<Pair<String, Object>> answer = SettableFuture.create();
        // The asynchronous form delivers the same pair to a FutureCallback. The pair is copied
        // into a settable future so the test can wait on it with a ten-second limit.
        device.sendCommandAsync("get_brightness", null, null, new FutureCallback<Pair<? extends String, ? extends Object>>() {
            @Override
            public void onSuccess(Pair<? extends String, ? extends Object> result) {
                answer.set(new Pair<String, Object>(result.getFirst(), result.getSecond()));
            }

            @Override
            public void onFailure(Throwable t) {
                answer.setException(t);
            }
        });
        assertEquals(new Pair<String, Object>("get_brightness", 7), answer.get(10, TimeUnit.SECONDS));
        // Reading the value straight from the camera over HTTP shows that it was stored on the
        // camera, not only in the Device.
        assertEquals("get_brightness: 7", PetCamDeviceCommunicator.webrequest(
                "http://127.0.0.1:" + camera.getPort() + "/?action=command&command=get_brightness"));
    }

    @Test
    public void commandGoesThroughTheServerWhenTheCameraIsNotLocal() throws Exception {
        DeviceProfile profile = Api.getInstance().getDeviceProfiles(factory.getApiKey(), false).get(0);
        // Pointing the profile's local port at a closed one makes the camera unreachable on that
        // port.
        profile.getDeviceLocation().setLocalPort1(String.valueOf(closedPort()));
        Device device = factory.build(profile);

        // The command still succeeds although the local port is closed.
        assertTrue(device.sendCommandGetSuccess("set_contrast", "3", null));
        assertEquals(new Pair<String, Object>("get_contrast", 3), device.sendCommandGetValue("get_contrast", null, null));
        assertFalse(device.isAvailableLocally());
        // Reading the value back with a request sent through the server confirms that the setter
        // reached the camera.
        assertEquals("get_contrast: 3", UDTRequestSendRecvTask.sendRequest_via_stun2(
                factory.getApiKey(), profile.getRegistrationId(), "action=command&command=get_contrast"));
    }

    @Test
    public void availabilityIsCheckedLocallyAndRemotely() {
        Device device = factory.getDevices(false).get(0);

        assertTrue(device.isAvailableLocally());
        device.checkIfAvailableRemotely(true);
        assertTrue(device.isAvailableRemotely());

        // After the camera stops, both checks report it unavailable, so each check call recomputes
        // the result rather than keeping the earlier true.
        camera.stop();
        device.checkIfAvailableRemotely(true);
        assertFalse(device.isAvailableRemotely());
        device.checkIfAvailableLocally(true);
        assertFalse(device.isAvailableLocally());
    }

    @Test
    public void twoDevicesOfOneCameraAreOneInASet() {
        // Devices from separate getDevices calls for the same camera compare equal and hash alike,
        // so the set keeps one entry and still contains a device from a third call.
        Set<Device> devices = new HashSet<>(factory.getDevices(false));
        devices.addAll(factory.getDevices(false));
        assertEquals(1, devices.size());
        assertTrue(devices.contains(factory.getDevices(false).get(0)));
    }

    @Test
    public void setupSendsTheWifiDetailsAsMasterKey() {
        Device device = factory.getDevices(false).get(0);
        // A WPA2 network named Home with passphrase secret12 on 2437 MHz at -50, with the last
        // argument null.
        WifiAccessPoint home = new WifiAccessPoint(2437, "Home", AuthenticationMode.WPA2, "secret12", -50, "[WPA2-PSK-CCMP][ESS]", null);

        // setup returns the camera's answer to set_master_key, which is 0 here.
        assertEquals(new Pair<String, Object>("set_master_key", 0), device.setup(home));
        // The stored value, which contains Home and secret12, is checked character for character
        // against the camera's reply.
        assertEquals("get_master_key: 1002000040800000000606Homesecret12camera000000", PetCamDeviceCommunicator.webrequest(
                "http://127.0.0.1:" + camera.getPort() + "/?action=command&command=get_master_key"));
    }

    @Test
    public void joiningTheCamerasOwnNetworkTakesItsGatewayAsTheCamerasAddress() throws Exception {
        DeviceProfile profile = Api.getInstance().getDeviceProfiles(factory.getApiKey(), false).get(0);
        // The profile now names the camera's own network, which the connect request below joins.
        profile.hostSSID = "PetCamera-01A2";
        Device device = factory.build(profile);
        Context context = RuntimeEnvironment.getApplication();
        ((Actor) device.getCommunicator()).send(new IWifiDevice.ConnectToWifiRequest(new Actor() {
            @Override
            public Object receive(Object message) {
                return null;
            }
        }, context)).get(20, TimeUnit.SECONDS);
        // Robolectric's Wi-Fi joins at once and its DHCP names 127.0.0.1, in the other byte order,
        // the gateway
        assertEquals("1.0.0.127", profile.getDeviceLocation().getLocalIp());
    }

    private static int closedPort() throws Exception {
        // Reserves a free port and closes it on return, so nothing listens on the port that is
        // handed back.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
