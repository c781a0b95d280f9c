/*
 * Sends a named command to a device, either directly over HTTP to its address on the local network
 * or through the shared remote REST service, and turns the text reply into a key/value pair. The
 * local Retrofit service is built once, at construction, from the profile's stored IP and port.
 * Both paths of sendCommand pass the reply text to parseResponseBody. Caught failures and rejected
 * replies come back as ("error", -1).
 */
package com.jalbebex.devicecommunication.impl.cvision

import android.util.Log
import base.hubble.Api
import base.hubble.IHubbleRestApi
import base.hubble.Models
import base.hubble.ServerDeviceCommand
import base.hubble.database.DeviceProfile
import com.squareup.okhttp.OkHttpClient
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import kotlin.io.readText
import retrofit.RestAdapter
import retrofit.client.OkClient
import retrofit.client.Response

// A wrapper class for communicating with Tiny Hubble Cloud/ Device Direct APIs

class DeviceDirectApi(val profile: DeviceProfile, var apiKey:String?) {

    companion object {
        val TAG = "DeviceDirectApi"
    }

    private val localService: IHubbleRestApi = createLocalService()
    private val remoteService: IHubbleRestApi = Api.getInstance().service

    private fun createLocalService(): IHubbleRestApi {
        var serverIp = "0.0.0.0"
        var serverPort = 80

        profile.deviceLocation?.also {
            it.localPort1?.also {
                serverPort = it.toInt()
            }
            serverIp = it.localIp
        }

        val client = OkHttpClient()
        // Both timeouts are 3 seconds, so a local call to an unreachable device fails quickly.
        client.setReadTimeout(3000, TimeUnit.MILLISECONDS)
        client.setConnectTimeout(3000, TimeUnit.MILLISECONDS)

        val restAdapter = RestAdapter.Builder()
            .setLogLevel(RestAdapter.LogLevel.FULL)
            .setEndpoint("http://$serverIp:$serverPort")
            .setClient(OkClient(client))
            .build()
        return restAdapter.create(IHubbleRestApi::class.java)
    }


    fun sendCommand(command:String, value:String?,setup:String?,isLocal:Boolean):Pair<String,Any>{
        return if( isLocal ) {
            val res = try {
                // Exceptions here are swallowed without logging, unlike on the remote path.
                localService.sendCommand("command", command, value, setup)
            }catch (e:Exception){
                null
            }
            if (res == null)
                Pair("error", -1)
            else {
                val responseBody =
                    BufferedReader(InputStreamReader(res.body?.`in`() as InputStream)).readText()
                parseResponseBody(responseBody)
            }
        }else{
            val res = try {
                remoteService.sendCommand(profile.registrationId,apiKey,
                    ServerDeviceCommand(command,value,setup))
            }catch (e:Exception){
                Log.e(TAG,Log.getStackTraceString(e))
                null
            }
            if (res == null)
                Pair("error", -1)
            else {
                // This is outside the try, so a null data field throws from the non-null assertion
                // straight to the caller.
                val responseBody = (res.data as Models.CommandResponse?)!!.deviceResponse.body
                parseResponseBody(responseBody)
            }
        }
    }
    fun sendCommand(command:String,isLocal: Boolean):Boolean{

        val res = sendCommand(command, null, null,isLocal)
        // A reply whose last part parses to the integer -1 also counts as failure, since it
        // matches the error marker.
        return res.second != -1
    }

    /**
     * Reads a raw Response body and reports whether it parsed to a non-error value; any exception
     * counts as failure.
     */
    private fun processResponse(res: Response): Boolean{

        var success = false
        try{

            val responseBody = BufferedReader(InputStreamReader(res.body?.`in`() as InputStream)).readText()
            val result = parseResponseBody(responseBody)
            success = result.second != -1
        }catch (e:Exception){
            success = false
        }
        return success
    }

    private fun parseResponseBody(responseBody:String): Pair<String, Any>{

        if(responseBody == "NA" ) return Pair("error", -1)

        // this is for currently the cmd had error
        if(responseBody.contains("error_in_control_command") )
            return Pair("error", -1)

        // Needed because the general split would leave the unparsable text "-6"} here; only this
        // exact spacing matches.
        if(responseBody.equals("""{"value": "-6"}""") )
            return Pair("error", -1)

        // general case
        val parts = responseBody.split(": ")
        // For example, "value: 42" gives ("value", 42), "status: ok" gives ("status", "ok"), and a
        // body without ": " gives the whole body as both key and value.
        var num:Int? = null
        var str:String? = null
        try{
            num = parts.last().toInt()
        }catch (e:NumberFormatException){
            str = parts.last()
        }
        return if(num==null) Pair(parts.first(), str!!)
        else Pair(parts.first(),num)
    }
}
