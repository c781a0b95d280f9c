/*
 * Actor that reacts to mDNS scan messages and hands device profiles to a subclass. A scan request
 * starts discovery, a started notice schedules a StopScanningMdns message 5000 ms later, and a
 * stop message or MdnsScanFailed stops discovery. A scan result is mapped to device profiles and
 * passed to onMdnsScanCompleted.
 */
package com.jalbebex.devicecommunication

import android.content.Context
import android.net.nsd.NsdServiceInfo
import base.hubble.devices.DeviceLocation
import base.hubble.devices.SerializableDeviceProfile
import com.jalbebex.actors.Actor

abstract class MdnsScannerActor(val context: Context) : Actor() {
    /**
     * MdnsScanStopped and unknown messages hit empty blocks, so they are dropped and Unit is
     * returned.
     */
    override fun receive(m: Any?): Any {
        return when (m) {
            is MdnsScanRequest -> startDiscovery()

            is StopScanningMdns ->
                stopDiscovery()

            is MdnsScanResult -> mdnsScanComplete(m.services)

            is MdnsScanStarted -> onMdnsScanStarted(m.serviceType)

            is MdnsScanStopped -> {}
            is MdnsScanFailed -> stopDiscovery()
            else -> {}
        }
    }

    private fun onMdnsScanStarted(serviceType: String) {
        // stop scanning after 5 seconds
        after(5000, StopScanningMdns())
    }

    private fun mdnsScanComplete(services: List<NsdServiceInfo>) {
        val profiles = buildDeviceProfilesFromServices(services)
        profiles.forEach {}
        // This is the only place in the actor where results reach the subclass.
        onMdnsScanCompleted(profiles)
    }

    abstract fun onMdnsScanCompleted(devices: List<SerializableDeviceProfile>)

    private fun stopDiscovery() {}

    private fun startDiscovery() {}

    /**
     * Builds one profile per service, in input order, from the service name, host address and
     * port, with the port as a string. For example, port 8080 becomes "8080".
     */
    private fun buildDeviceProfilesFromServices(services: List<NsdServiceInfo>): List<SerializableDeviceProfile> {
        return services.map { serviceInfo ->
            SerializableDeviceProfile(
                serviceInfo.serviceName,
                DeviceLocation(serviceInfo.host.hostAddress, serviceInfo.port.toString()),
                emptyList()
            )
        }
    }

    companion object {
        val TAG = "MdnsScannerActor"
    }
}
