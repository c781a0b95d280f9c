package com.jalbebex.devicecommunication

import android.content.Context
import android.net.ConnectivityManager

import com.google.common.util.concurrent.ListenableFuture
import com.jalbebex.actors.Actor

/**
 * The app-wide list of the account's devices, built by DeviceFactory, and the device the user
 * selected. Java reaches it as DeviceSingleton.INSTANCE$.
 */
object DeviceSingleton {

    @JvmField
    val `INSTANCE$`: DeviceSingleton = this

    private var context: Context? = null
    private var deviceFactory: DeviceFactory? = null
    @Volatile private var devices: List<Device> = emptyList()
    @Volatile private var selectedDevice: Device? = null

    private data class Update(val fromCache: Boolean)

    /**
     * Updates run one at a time, off the caller's thread. The selection follows its device into the
     * new list, and is cleared when the device is gone.
     */
    private val actor = object : Actor() {
        override fun receive(m: Any?): Any? {
            return when (m) {
                is Update -> {
                    val updated = if (m.fromCache)
                        deviceFactory!!.getDevices(true) ?: emptyList()
                    else
                        deviceFactory!!.sync(devices)
                    devices = updated
                    selectedDevice = selectedDevice?.let { selected -> updated.find { it == selected } }
                    updated
                }
                else -> Unit
            }
        }
    }

    /**
     * Loads the cached devices and blocks until they are read. Called again with the same apiKey
     * (every push does), it keeps the list and the selection.
     */
    fun init(apiKey: String, context: Context) {
        if (deviceFactory?.apiKey == apiKey)
            return
        this.context = context.applicationContext
        deviceFactory = DeviceFactory(apiKey, context.applicationContext)
        selectedDevice = null
        update(true).get()
    }

    /**
     * Refreshes the list, from the cache or from the server; the future completes with the new list.
     */
    fun update(fromCache: Boolean): ListenableFuture<Any> {
        return actor.send(Update(fromCache))
    }

    fun getDevices(): List<Device> {
        return devices
    }

    fun getSelectedDevice(): Device? {
        return selectedDevice
    }

    fun setSelectedDevice(device: Device?) {
        selectedDevice = device
    }

    fun getDeviceByRegId(registrationId: String?): Device? {
        return devices.find { it.profile.registrationId == registrationId }
    }

    fun getDeviceByName(name: String?): Device? {
        return devices.find { it.profile.name == name }
    }

    /**
     * Whether the phone has a network connection.
     */
    fun isConnected(): Boolean {
        val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return connectivityManager?.activeNetworkInfo?.isConnected == true
    }
}
