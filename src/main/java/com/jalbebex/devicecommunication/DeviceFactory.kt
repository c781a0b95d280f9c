/*
 * Turns device profiles fetched from Api into Device objects, each pairing a profile with a
 * communicator. build makes the communicator through DeviceImplFactory with apiKey unless one is
 * passed in, and sync and getDevices both run fetched profiles through build.
 */
package com.jalbebex.devicecommunication

import android.content.Context

import base.hubble.Api
import base.hubble.database.DeviceProfile

import com.jalbebex.actors.Actor
import com.jalbebex.devicecommunication.impl.DeviceImplFactory

class DeviceFactory(val apiKey: String, val context: Context) {

    companion object {
        var TAG = "DeviceFactory"
    }
    private data class CreateDevice(val device: DeviceProfile)

    /**
     * Replies to a CreateDevice message with the built Device and to any other message with Unit.
     */
    private val actor =
        object : Actor() {
            override fun receive(m: Any?): Any? {
                return when (m) {
                    is CreateDevice -> {
                        build(m.device)
                    }
                    else -> Unit
                }
            }
        }

    fun build(deviceProfile: DeviceProfile): Device {
        return Device(deviceProfile, DeviceImplFactory.create(deviceProfile, apiKey))
    }

    fun build(deviceProfile: DeviceProfile, communicator: IDeviceCommunicator): Device {
        return Device(deviceProfile, communicator)
    }

    /**
     * Matches profiles to old devices by registration id and reuses a match's communicator; old
     * devices without a profile are dropped, and a null fetch gives an empty list.
     */
    fun sync(oldDeviceList: List<Device>): List<Device>{
        return Api.getInstance().getDeviceProfiles(apiKey,false)?.map { profile ->
            var oldDevice = oldDeviceList.find { it.profile.getRegistrationId() == profile.registrationId }
            if (oldDevice != null){
                build(profile, oldDevice.communicator)
            }else {
                build(profile)
            }
        } ?: emptyList<Device>()

    }

    private fun getAndCreateDevices(fromCache: Boolean): List<Device>? {
        return Api.getInstance().getDeviceProfiles(apiKey, fromCache)?.map { build(it) }
    }

    // Falls back to a non-cached fetch when the cache yields nothing; an empty result is reported as null.
    fun getDevices(fromCache: Boolean): List<Device>? {
        var devices = getAndCreateDevices(fromCache)
        // Only a null cached result triggers the uncached fetch; an empty cached list goes to the
        // else branch and becomes null.
        if(devices == null && fromCache) {
            devices = getAndCreateDevices(false)
            if (devices==null || devices!!.size == 0) {
                devices = null
            }
        }else if (devices == null || devices.size == 0) {
            devices = null
        }
        return devices
    }
}
