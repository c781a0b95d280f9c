/*
 * Talks to a CVision camera through DeviceDirectApi and runs as an Actor, so requests arrive as
 * messages in receive. A DeviceRequest is matched by name against the commands
 * DeviceCommandFactory lists for the profile. It is checked as a getter, instruction or setter,
 * then sent locally or remotely depending on the cached local-availability flag. Local
 * availability is probed with a get_version command and cached until forceLocalCheck clears it;
 * remote availability comes from the profile unless forceRemoteCheck asks for a probe. Wi-Fi
 * requests join the camera's open network and store the gateway address as the device's local IP.
 */
package com.jalbebex.devicecommunication.impl.cvision

import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager

import base.hubble.database.DeviceProfile

import com.google.common.util.concurrent.SettableFuture
import com.jalbebex.actors.Actor
import com.jalbebex.devicecommunication.DeviceCommandFactory
import com.jalbebex.devicecommunication.IDeviceCommunicator
import com.jalbebex.devicecommunication.IIpDevice
import com.jalbebex.devicecommunication.IWifiDevice
import com.jalbebex.devicecommunication.impl.CommandType
import com.jalbebex.devicecommunication.impl.DeviceCommand
import com.jalbebex.devicecommunication.models.DeviceFamily
import com.jalbebex.devicecommunication.models.WifiDeviceProfile

import java.util.concurrent.atomic.AtomicBoolean

class DeviceCommunicatorImpl_CVision(val deviceProfile: DeviceProfile, val apiKey: String) : Actor(),
    IDeviceCommunicator {
    companion object {
        var TAG = "DeviceCommunicatorImpl_CVision"
    }

    /**
     * Built once from the profile and key; every command in this class goes through it.
     */
    val api = DeviceDirectApi(deviceProfile, apiKey)
    /**
     * Cached local probe result; null means unknown, so the next isAvailableLocally call probes
     * again.
     */
    private var mIsLocal: Boolean? = null
    private var mIsRemote: Boolean? = null
    private val checkingLocalAvailability = AtomicBoolean()
    /**
     * Shared by concurrent local probes; replaced only when a new probe starts after the previous
     * one completed.
     */
    @Volatile private var localAvailabilityFuture: SettableFuture<Boolean> = promise<Boolean>()
    /**
     * One-shot flag: the next isAvailableRemotely call probes the device and clears it.
     */
    private var forceRemoteCheck = false

    override fun forceLocalCheck() {
        mIsLocal = null
    }

    override fun forceRemoteCheck() {
        forceRemoteCheck = true
    }

    override fun isAvailableLocally(): Boolean {
        if (mIsLocal == null) {
            mIsLocal = isDeviceAvailableLocally()
        }
        return mIsLocal!!
    }

    override fun isAvailableRemotely(): Boolean {
        if (forceRemoteCheck) {
            forceRemoteCheck = false
            // Probes through the API with checkLocally false instead of reading the profile flag;
            // the result fills the cache, so the null check below is skipped.
            mIsRemote = isDeviceAvailable(checkLocally = false)
        }
        if (mIsRemote == null) {
            mIsRemote = isDeviceAvailableRemotely()
        }
        return mIsRemote!!
    }

    override fun receive(m: Any?): Any? {
        when (m) {
            is IWifiDevice.ConnectToWifiRequest -> {
                // The gateway address found, or the default, becomes the device's local IP, and
                // the updated profile is the reply.
                deviceProfile.deviceLocation.localIp = connectToWifi(m)
                return deviceProfile
            }
            is IIpDevice.SetupDeviceRequest -> {
                // Only the access point comes from the request; family, identifier, address, port
                // and flag are fixed values.
                val profile = WifiDeviceProfile(
                    DeviceFamily.CVISION,
                    "00000000000000000000000",
                    "0.0.0.0",
                    "80",
                    true,
                    m.wifiAccessPoint
                )
                val requestString = buildWifiSetupString(profile)
                // Routed back through this actor as a set_master_key DeviceRequest, and get blocks
                // until that request has been handled.
                return send(
                    IIpDevice.DeviceRequest(
                        m.from,
                        "set_master_key",
                        null,
                        requestString
                    )
                ).get()
            }
            is IIpDevice.DeviceRequest -> {
                // Commands are looked up on every request; a name the factory does not list leaves
                // command null, which fails every check and ends in the exception below.
                val commands = DeviceCommandFactory().getCommands(deviceProfile)!!
                val command: DeviceCommand? = commands.find { it.name == m.commandName }
                // Getters and instructions ignore the request's value and setup and go out with
                // nulls.
                if (isValidGetter(command)) {
                    // isAvailableLocally may run a blocking probe on first use; its result picks
                    // the local or remote route.
                    return api.sendCommand(command!!.command, null, null, isAvailableLocally())
                } else if (isValidInstruction(command)) {
                    return api.sendCommand(command!!.command, null, null, isAvailableLocally())
                } else if (isValidSetter(command, m)) {
                    val value = m.value as String?
                    if (isAcceptableValue(command, value, m.setup)) {
                        return api.sendCommand(command!!.command, value, m.setup, isAvailableLocally())
                    } else throw Exception("Values must be within acceptable range. Given: (${m.commandName} = ${m.value})")
                }
                // Reached for unknown names, and for setters given neither value nor setup or
                // whose value fails isAcceptableValue.
                throw Exception("database.Device does not support this command: (${m.commandName})")
            }
        }
        return Unit
    }

    override fun setIsAvailableLocally(isLocal: Boolean) {
        mIsLocal = isLocal
    }

    fun isValidInstruction(command: DeviceCommand?) =
        command != null && command.commandType == CommandType.instruction

    /**
     * && binds tighter than ||, so a request with a setup and no value passes even for a null
     * command. Example: with acceptedValues ["on", "off"], "on" passes, "dim" fails, and a null
     * value with a setup passes.
     */
    private fun isAcceptableValue(command: DeviceCommand?, value: String?, setup: String?) =
        command != null && (command.acceptedValues == null || command.acceptedValues.contains(
            value
        )) || (setup != null && value == null)

    private fun isValidSetter(command: DeviceCommand?, m: IIpDevice.DeviceRequest): Boolean {
        val isSetter = command != null && command.commandType == CommandType.setter
        // && binds before ||, so this rejects non-setters and setters given neither value nor
        // setup.
        if (!isSetter || m.value == null && m.setup == null) {
            return false
        }
        // The value must be a String or null; the cast throws for any other type.
        val inRange = isAcceptableValue(command, m.value as String?, m.setup)
        if (!inRange) {
            return false
        }
        return true
    }

    private fun isValidGetter(command: DeviceCommand?) =
        (command != null && command.commandType == CommandType.getter)

    private fun isDeviceAvailableLocally(): Boolean {
        // Only the caller that flips the flag runs the probe, on a new future once the last one is
        // done; concurrent callers block on the shared future until that probe stores its result.
        if (!checkingLocalAvailability.get() && checkingLocalAvailability.compareAndSet(false, true)) {
            // A finished future already holds the old result, so a new one is needed; an
            // unfinished one is kept so callers already waiting get this probe's answer.
            if (localAvailabilityFuture.isDone) localAvailabilityFuture = promise<Boolean>()
            val result = isDeviceAvailable(true)
            localAvailabilityFuture.set(result)
            checkingLocalAvailability.set(false)
        }
        // Blocks until a probe sets the future; callers that lose the flag race wait for the
        // running probe.
        return localAvailabilityFuture.get()
    }

    /**
     * Reads the profile's flag only; no request is sent.
     */
    private fun isDeviceAvailableRemotely() =
        deviceProfile.isAvailable

    private fun isDeviceAvailable(checkLocally: Boolean): Boolean {
        val commands = DeviceCommandFactory().getCommands(deviceProfile)!!
        // first throws when the profile has no get_version getter; that happens outside the try,
        // so the exception reaches the caller instead of meaning unavailable.
        val command = commands.first { isValidGetter(it) && (it.command == "get_version") }
        var result: Boolean
        try {
            val pair = api.sendCommand(command.command, null, null, checkLocally)
            // A second element of -1 marks failure; a null reply throws on !! and is caught below
            // as unavailable.
            result = pair!!.second != -1
        } catch (ex: Exception) {
            // Any failure to reach the device counts as unavailable
            result = false
        }
        return result
    }

    private fun connectToWifi(m: IWifiDevice.ConnectToWifiRequest): String {
        val mWifiManager = m.context.getSystemService(Context.WIFI_SERVICE)!! as WifiManager
        val conf = WifiConfiguration()
        // WifiConfiguration expects the SSID in double quotes; the same quoted form is used to
        // find the saved entry.
        conf.SSID = "\"" + deviceProfile.hostSSID + "\""
        // KeyMgmt.NONE sets up an open network with no password.
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)

        mWifiManager.addNetwork(conf)
        // Searched after addNetwork, so an entry added now or earlier is found; with none, the
        // default address is returned.
        var existingConf = mWifiManager.configuredNetworks.find { it.SSID == conf.SSID }
        var ip = "192.168.193.1"
        try {
            if (existingConf != null) {
                mWifiManager.disconnect()
                // Passing true disables the other networks, so the phone attaches to the camera.
                mWifiManager.enableNetwork(existingConf.networkId, true)
                mWifiManager.reconnect()
                // reconnect returns at once: wait (up to 15 s) until the phone is on the camera's
                // network and DHCP has given it the gateway
                for (i in 0 until 30) {
                    if (mWifiManager.connectionInfo?.networkId == existingConf.networkId && mWifiManager.dhcpInfo.gateway != 0) break
                    Thread.sleep(500)
                }
                // If the loop times out the gateway is read anyway; a gateway of 0 gives 0.0.0.0.
                val dhcp = mWifiManager.dhcpInfo
                val gateway = dhcp.gateway
                // Gateway address is stored as a little-endian int
                ip = String.format(
                    "%d.%d.%d.%d",
                    gateway and 0xff,
                    gateway shr 8 and 0xff,
                    gateway shr 16 and 0xff,
                    gateway shr 24 and 0xff
                )
            }
        } catch (ex: Exception) {
        }
        // Any exception above leaves ip at its default, since it is assigned only after the format
        // succeeds.
        return ip
    }
}
