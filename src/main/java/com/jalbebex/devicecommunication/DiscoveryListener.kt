package com.jalbebex.devicecommunication

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

import com.jalbebex.actors.Actor

import java.util.concurrent.LinkedBlockingQueue

class DiscoveryListener(val nsdManager: NsdManager, val locator: Actor) : NsdManager.DiscoveryListener {

    val services = LinkedBlockingQueue<NsdServiceInfo>()

    override fun onStartDiscoveryFailed(serviceType: String?, errorCode: Int) {
        locator.send(MdnsScanFailed())
    }

    override fun onStopDiscoveryFailed(serviceType: String?, errorCode: Int) {
        locator.send(MdnsScanFailed())
    }

    override fun onDiscoveryStarted(serviceType: String?) {
        // Cleared on each start so results from an earlier scan are not reported.
        services.clear()
        locator.send(MdnsScanStarted(serviceType!!))
    }

    override fun onDiscoveryStopped(serviceType: String?) {
        // Snapshot at stop time; services resolved after this are not reported.
        locator.send(MdnsScanResult(services.toList()))
    }

    override fun onServiceFound(service: NsdServiceInfo?) {
        // Only resolved services are queued. A resolution refused because another one is still
        // running is asked for again; other failures are dropped.
        nsdManager.resolveService(service, object : NsdManager.ResolveListener {

            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) onServiceFound(serviceInfo)
            }

            override fun onServiceResolved(serviceInfo: NsdServiceInfo?) {
                // LinkedBlockingQueue rejects null, so a null result throws here.
                services.add(serviceInfo)
            }
        })
    }

    override fun onServiceLost(serviceInfo: NsdServiceInfo?) {
        // NsdServiceInfo has no value equality: the resolved copy is found by its name
        services.removeAll { it.serviceName == serviceInfo?.serviceName }
    }

    companion object {
        val TAG = "DiscoveryListener"
    }
}
