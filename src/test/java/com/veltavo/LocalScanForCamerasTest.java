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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.StandInCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalScanForCamerasTest {

    /**
     * The camera the tests know as 44:33:4C:00:00:01, rebuilt before each test and stopped in
     * tearDown; port 0 lets the system pick a free port, read back with getPort.
     */
    private StandInCamera camera;

    @Before
    public void setUp() throws Exception {
        // Only this camera has answerDiscovery called; the extra cameras of the five-camera test
        // do not, so they can be found only at the ports their profiles name.
        camera = new StandInCamera(0).start().answerDiscovery();
        // the phone is on loopback with a full netmask, so the discovery "broadcast" stays on it
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Both the DHCP values and the connection info of the shadowed WifiManager are set, and
        // each of them points at loopback.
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
        // Filled by the first progress report; a SettableFuture keeps only its first value, so
        // later reports do not replace it.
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

        // The camera is found at camera.getPort although the profile named a closed port, so the
        // match came from discovery by MAC and not from the stored port.
        ScanProfile[] found = scan.getScanResults();
        assertEquals(1, found.length);
        assertEquals(InetAddress.getLoopbackAddress(), found[0].get_inetAddress());
        assertEquals(camera.getPort(), found[0].get_port());
        assertEquals("44:33:4C:00:00:01", found[0].get_MAC());
        assertEquals(found[0].get_MAC(), reported.get(10, TimeUnit.SECONDS)[0].get_MAC());

        // Scanning with an empty known array makes getScanResults return null, not an empty array.
        LocalScanForCameras noCameras = new LocalScanForCameras(RuntimeEnvironment.getApplication(), scanner);
        noCameras.startScan(new ScanProfile[0]);
        assertNull(noCameras.getScanResults());
    }

    @Test
    public void fiveKnownCamerasOnThisMachineAreAllFound() throws Exception {
        List<StandInCamera> others = new ArrayList<>();
        ScanProfile[] known = new ScanProfile[5];
        known[0] = new ScanProfile(InetAddress.getLoopbackAddress(), camera.getPort(), "44:33:4C:00:00:01");
        try {
            for (int i = 1; i < known.length; i++) {
                StandInCamera other = new StandInCamera(0).start().set("mac_address", "44334C00000" + (i + 1));
                others.add(other);
                known[i] = new ScanProfile(InetAddress.getLoopbackAddress(), other.getPort(), "44:33:4C:00:00:0" + (i + 1));
            }
            LocalScanForCameras scan = quietScan();
            scan.startScan(known);

            ScanProfile[] found = scan.getScanResults(20000);
            assertEquals(5, found.length);
            // Comparing index 4 with known[4] relies on the results keeping the order of the known
            // array.
            assertEquals(known[4].get_MAC(), found[4].get_MAC());
            assertEquals(known[4].get_port(), found[4].get_port());
        } finally {
            for (StandInCamera other : others) {
                other.stop();
            }
        }
    }

    @Test
    public void aScanRunAgainReportsOnlyWhatItFindsThen() throws Exception {
        LocalScanForCameras scan = quietScan();
        scan.startScan(new ScanProfile[] {new ScanProfile(InetAddress.getLoopbackAddress(), camera.getPort(), "44:33:4C:00:00:01")});
        assertEquals(1, scan.getScanResults().length);

        // a camera that is not here
        scan.startScan(new ScanProfile[] {new ScanProfile(InetAddress.getLoopbackAddress(), camera.getPort(), "44:33:4C:00:00:09")});
        // This is the same scan object and the same port, but with a MAC that no camera has. The
        // first run's find is not kept, and an empty result is null.
        assertNull(scan.getScanResults());
    }

    @Test
    public void resultsAskedForAfterTheScanIsStoppedAreNone() throws Exception {
        final List<Throwable> uncaught = new ArrayList<>();
        // The default handler is swapped so exceptions thrown on the scan's background threads are
        // collected. It is restored in finally so that later tests keep the runner's handler.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                uncaught.add(e);
            }
        });
        try {
            LocalScanForCameras scan = quietScan();
            scan.startScan(new ScanProfile[] {new ScanProfile(InetAddress.getLoopbackAddress(), camera.getPort(), "44:33:4C:00:00:01")});
            scan.stopScan();

            assertNull(scan.getScanResults());
            // Comparing with an empty list makes a failure print the collected throwables.
            assertEquals(new ArrayList<Throwable>(), uncaught);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /** A scan whose progress reports go nowhere. */
    private static LocalScanForCameras quietScan() {
        return new LocalScanForCameras(RuntimeEnvironment.getApplication(), new IScanner() {
            @Override
            public void updateScanResult(ScanProfile[] results, int status, int index) {
            }
        });
    }

    /**
     * Binds port 0 so the system picks a free port, then closes the socket on return, leaving a
     * port number that no camera in the test is listening on.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
