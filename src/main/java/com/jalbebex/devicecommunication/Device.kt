/*
 * Wraps one device profile and its communicator behind a private actor, so every request to the
 * device travels as a message. Public methods build a private message object, send it to that
 * actor and usually wait on the returned future with get(). The actor's receive forwards command
 * messages to the communicator, cast to Actor, as IIpDevice requests, then waits again for the
 * reply. Availability messages instead call the communicator directly, forcing a fresh check first
 * when asked. Command results are Pairs whose second element is the value, and an Int -1 there
 * counts as failure.
 */
package com.jalbebex.devicecommunication

import base.hubble.database.DeviceProfile
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.jalbebex.actors.Actor
import com.jalbebex.devicecommunication.models.WifiAccessPoint

class Device(val profile: DeviceProfile, val communicator: IDeviceCommunicator) :
    Comparable<Device> {

    private val actor = object : Actor() {
        override fun receive(message: Any?): Any {
            when (message) {
                is SendCommandForResult -> {
                    // Inside the object expression, this is the actor, not the Device, so the
                    // actor is named as the requester in the forwarded request.
                    return (communicator as Actor).send(
                        IIpDevice.DeviceRequest(this, message.commandName, message.value, message.setup)
                    ).get()
                }
                is SendCommandMQTTForResult -> {
                    return (communicator as Actor).send(
                        IIpDevice.DeviceMQTTRequest(this,message.api_key,message.app_id,message.command,message.value,message.registration_id)
                    ).get()
                }
                is SendVariadicCommand -> {
                    return (communicator as Actor).send(
                        IIpDevice.VariadicDeviceRequest(this, message.commandName, message.params)
                    ).get()
                }
                is CheckForDeviceInSameNetwork -> {
                    // With force set, a new local check runs before availability is read. Without
                    // it, the communicator's current answer is returned as is.
                    if (message.force)
                        communicator.forceLocalCheck()
                    return communicator.isAvailableLocally()
                }
                is CheckForDeviceRemotely -> {
                    if (message.force)
                        communicator.forceRemoteCheck()
                    return communicator.isAvailableRemotely()
                }
                else -> {
                    // Any other message yields Unit. A caller that casts this result to a Pair or
                    // Boolean would get a ClassCastException.
                    return Unit
                }
            }
        }
    }

    private data class SendCommand(val commandName: String, val value: Any?)
    private data class SendCommandForResult(
        val commandName: String,
        val value: String?,
        val setup: String?
    )

    private data class SendCommandMQTTForResult(val api_key: String, val app_id: String,val command: String,val value: String?,val registration_id: String)
    private data class SendVariadicCommand(val commandName: String, val params: Map<String, String>)
    private data class CheckForDeviceInSameNetwork(val force: Boolean)
    private data class CheckForDeviceRemotely(val force: Boolean)

    // Has no effect: the flag is not passed on to the communicator.
    fun setIsAvailableLocally(isLocal: Boolean) {
    }

    fun sendCommandGetValue(
        command: String,
        value: String?,
        setup: String?
    ): Pair<String, Any?>? {
        // The cast is unchecked and expects the communicator's reply to be a Pair or null.
        return actor.send(SendCommandForResult(command, value, setup)).get() as Pair<String, Any?>?
    }



    fun sendCommandMQTTGetValue(api_key: String,app_ID: String,command: String, value: String?,registration_ID: String): Pair<String, Any?>? {
        return actor.send(SendCommandMQTTForResult(api_key, app_ID, command, value, registration_ID)).get() as Pair<String, Any?>?
    }

    fun setup(wifiAccessPoint: WifiAccessPoint): Pair<String, Any?>? {
        // Unlike the other commands, setup skips the private actor's receive and goes straight to
        // the communicator. The actor is passed only as the requester.
        return (communicator as Actor).send(
            IIpDevice.SetupDeviceRequest(actor, wifiAccessPoint)
        ).get() as Pair<String, Any?>?
    }

    fun sendCommandAsync(
        command: String,
        value: String?,
        setup: String?,
        callback: FutureCallback<in Pair<String, Any?>>
    ) {
        // The call doesn't block; the callback runs when the actor's future completes. The cast
        // expects Actor.send to return a ListenableFuture.
        Futures.addCallback(
            actor.send(SendCommandForResult(command, value, setup)) as ListenableFuture<Pair<String, Any?>>,
            callback
        )
    }


    fun sendCommandGetSuccess(command: String, value: String?, setup: String?): Boolean {
        // A null result throws NullPointerException. Example: a second of -1 gives false, 0 gives
        // true, and any non-Int value, including null, gives true.
        val commandResult = sendCommandGetValue(command, value, setup)!!
        return if (commandResult.second is Int)
            commandResult.second != -1
        else
            true
    }

    fun sendCommandMQTTGetSuccess(api_key: String,app_ID: String,command: String, value: String?,registration_ID: String): Boolean {
        val commandResult = sendCommandMQTTGetValue(api_key, app_ID, command, value, registration_ID)!!
        return if (commandResult.second is Int)
            commandResult.second != -1
        else
            true
    }

    fun getImageUrl(): String? {
        val result = sendCommandGetValue("get_image_snapshot", null, null)
        // The as String cast throws if a non-null Pair carries a null or non-String second value.
        return if (result != null) result.second as String else null
    }

    fun isAvailableLocally(): Boolean {
        return actor.send(CheckForDeviceInSameNetwork(false)).get() as Boolean
    }

    fun isAvailableRemotely(): Boolean {
        return actor.send(CheckForDeviceRemotely(false)).get() as Boolean
    }

    /**
     * The returned future is ignored, so the only effect is the optional forced check on the
     * communicator.
     */
    fun checkIfAvailableLocally(force: Boolean) {
        actor.send(CheckForDeviceInSameNetwork(force))
    }

    fun checkIfAvailableRemotely(force: Boolean) {
        actor.send(CheckForDeviceRemotely(force))
    }

    /**
     * Two devices that share a name compare as 0 even when their registration ids differ. A sorted
     * set would keep only one of them.
     */
    override fun compareTo(other: Device): Int {
        return profile.name.compareTo(other.profile.name)
    }

    /**
     * Two devices are equal, and hash alike, when their registration ids match. Ordering uses the
     * profile name instead.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Device)
            return this.profile.registrationId == other.profile.registrationId
        else
            return super.equals(other)
    }

    override fun hashCode(): Int {
        // A null registration id hashes to 0. Two devices with null ids are also equal under
        // equals.
        return profile.registrationId?.hashCode() ?: 0
    }

    companion object {
        /**
         * Holds the simple class name, "Device".
         */
        var TAG = Device::class.java.simpleName
    }
}
