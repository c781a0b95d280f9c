package com.veltavo;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.common.util.concurrent.SettableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import standin.StandInCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalScanForCamerasTest {

    private StandInCamera camera;

    @Before
    public void setUp() throws Exception {
        camera = new StandInCamera(0).start().answerDiscovery();
        // the phone is on loopback with a full netmask, so the discovery "broadcast" stays on it
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0xFFFFFFFF;
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wifi).setConnectionInfo(info);
    }

    @After
    public void tearDown() {
        camera.stop();
    }

    @Test
    public void knownCameraIsFoundOnThisMachine() throws Exception {
        final SettableFuture<ScanProfile[]> reported = SettableFuture.create();
        IScanner scanner = new IScanner() {
            @Override
            public void updateScanResult(ScanProfile[] results, int status, int index) {
                reported.set(results);
            }
        };
        LocalScanForCameras scan = new LocalScanForCameras(RuntimeEnvironment.getApplication(), scanner);

        // the camera is known by its MAC, but the port it had is no longer its port
        scan.startScan(new ScanProfile[] {new ScanProfile(InetAddress.getLoopbackAddress(), closedPort(), "44:33:4C:00:00:01")});

        ScanProfile[] found = scan.getScanResults();
        assertEquals(1, found.length);
        assertEquals(InetAddress.getLoopbackAddress(), found[0].get_inetAddress());
        assertEquals(camera.getPort(), found[0].get_port());
        assertEquals("44:33:4C:00:00:01", found[0].get_MAC());
        assertEquals(found[0].get_MAC(), reported.get(10, TimeUnit.SECONDS)[0].get_MAC());

        LocalScanForCameras noCameras = new LocalScanForCameras(RuntimeEnvironment.getApplication(), scanner);
        noCameras.startScan(new ScanProfile[0]);
        assertNull(noCameras.getScanResults());
    }

    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
