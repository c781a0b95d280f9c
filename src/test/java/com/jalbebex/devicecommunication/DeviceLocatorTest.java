/*
 * Tests DeviceLocator's filtering of Wi-Fi scan results and DiscoveryListener's mDNS resolution.
 * Scan results are planted in Robolectric's shadow WifiManager. Every published message goes to an
 * actor that appends it to a blocking queue, and next drains that queue while idling the main
 * looper so broadcast-driven work can run. The NSD test drives the resolve listeners by hand: a
 * second resolution is refused while one is in progress, and the test checks that the refused
 * service is still reported.
 */
package com.jalbebex.devicecommunication;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.jalbebex.actors.Actor;
import com.jalbebex.devicecommunication.models.WifiAccessPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceLocatorTest {

    @Test
    public void wifiScanPublishesOnlyTheCameraNetworks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Of three networks, the first and third share the 44:33:4c BSSID prefix and the middle
        // one is an ordinary WPA2 network. Only the first and third are expected back, in scan
        // order.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("PetCamera-01A2", "44:33:4c:00:00:01", "[ESS]", -40, 2437),
                ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50, 2412),
                ShadowScanResult.newInstance("VC0042", "44:33:4c:00:00:02", "[ESS]", -60, 2462)));
        final BlockingQueue<Object> published = new LinkedBlockingQueue<>();
        DeviceLocator locator = new DeviceLocator(context);
        // Subscribes the queue actor, so each message the locator publishes lands in published.
        locator.subscribe(into(published));

        locator.scan();
        List<String> ssids = new ArrayList<>();
        for (WifiAccessPoint ap : ((WifiScanCompleted) next(published)).getDevices()) {
            ssids.add(ap.getSsid());
        }
        assertEquals(Arrays.asList("PetCamera-01A2", "VC0042"), ssids);

        // A scan requested just before stop must publish nothing. next returns null only after all
        // 200 polls find the queue empty.
        locator.scan();
        locator.stop();
        locator.getWifiScanner().send(new Object()).get(); // the scanner has handled both
        assertNull(next(published));
    }

    @Test
    public void aCameraNetworkSeenTwiceIsOneNetworkInASet() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The same SSID and BSSID, seen once on 2437 MHz and once on 5180 MHz, with different
        // signal levels.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("PetCamera-01A2", "44:33:4c:00:00:01", "[ESS]", -40, 2437),
                ShadowScanResult.newInstance("PetCamera-01A2", "44:33:4c:00:00:01", "[ESS]", -45, 5180)));
        final BlockingQueue<Object> published = new LinkedBlockingQueue<>();
        DeviceLocator locator = new DeviceLocator(context);
        locator.subscribe(into(published));

        locator.scan();
        List<WifiAccessPoint> seen = ((WifiScanCompleted) next(published)).getDevices();
        // Both sightings stay in the list, but WifiAccessPoint equality and hashing treat them as
        // one network, so the set shrinks to a single entry.
        assertEquals(2, seen.size());
        assertEquals(1, new HashSet<>(seen).size());
        locator.stop();
    }

    @Test
    public void aServiceWhoseResolutionHadToWaitForAnotherIsStillFound() throws Exception {
        NsdManager nsd = (NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE);
        final BlockingQueue<Object> told = new LinkedBlockingQueue<>();
        DiscoveryListener discovery = new DiscoveryListener(nsd, into(told));
        NsdServiceInfo kitchen = service("Kitchen"), garden = service("Garden");
        // Discovery is started first, and the result is awaited only after onDiscoveryStopped
        // below.
        discovery.onDiscoveryStarted("_camera._tcp.");
        discovery.onServiceFound(kitchen);
        discovery.onServiceFound(garden);

        // the platform resolves one service at a time: Garden's is refused while Kitchen's runs,
        // then Kitchen's and any asked for since are answered
        List<NsdManager.ResolveListener> asked = shadowOf(nsd).getResolveListeners(garden);
        // asked is captured before Kitchen resolves, and its size marks where later listeners for
        // Garden begin.
        asked.get(0).onResolveFailed(garden, NsdManager.FAILURE_ALREADY_ACTIVE);
        shadowOf(nsd).getResolveListeners(kitchen).get(0).onServiceResolved(kitchen);
        List<NsdManager.ResolveListener> again = shadowOf(nsd).getResolveListeners(garden);
        // The listeners registered for Garden after the refusal are each answered with success.
        // Without such a retry, Garden would be missing from the result.
        for (NsdManager.ResolveListener pending : again.subList(asked.size(), again.size())) {
            pending.onServiceResolved(garden);
        }
        discovery.onDiscoveryStopped("_camera._tcp.");

        Object result = told.poll(10, TimeUnit.SECONDS);
        // Any message other than an MdnsScanResult is skipped.
        while (!(result instanceof MdnsScanResult)) {
            result = told.poll(10, TimeUnit.SECONDS);
        }
        List<String> found = new ArrayList<>();
        for (NsdServiceInfo service : ((MdnsScanResult) result).getServices()) {
            found.add(service.getServiceName());
        }
        // Order matters: Kitchen, resolved first, comes before Garden, whose resolution had to be
        // retried.
        assertEquals(Arrays.asList("Kitchen", "Garden"), found);
    }

    /** An actor that puts each message it gets on queue. */
    private static Actor into(final BlockingQueue<Object> queue) {
        return new Actor() {
            @Override
            public Object receive(Object message) {
                queue.add(message);
                // Returning null completes each send's future with null once the message is
                // queued.
                return null;
            }
        };
    }

    private static NsdServiceInfo service(String name) {
        NsdServiceInfo service = new NsdServiceInfo();
        // Only a name and the type used by the discovery are set.
        service.setServiceName(name);
        service.setServiceType("_camera._tcp.");
        return service;
    }

    /** The next message published, running the main looper (where broadcasts arrive) meanwhile. */
    private static Object next(BlockingQueue<Object> published) throws InterruptedException {
        // 200 rounds of a 10 ms poll allow about two seconds of waiting, plus looper time, before
        // null means nothing was published.
        for (int i = 0; i < 200; i++) {
            // Runs main-thread work that is due, such as a delivered scan broadcast, before each
            // poll.
            shadowOf(Looper.getMainLooper()).idle();
            Object message = published.poll(10, TimeUnit.MILLISECONDS);
            if (message != null) {
                return message;
            }
        }
        return null;
    }
}
