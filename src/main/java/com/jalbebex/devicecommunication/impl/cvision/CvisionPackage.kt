/*
 * Builds a URL-encoded Wi-Fi setup payload from a profile's access point: a fixed-order header of
 * flags and zero-padded lengths, then the SSID, key, username and password appended raw, so the
 * header lengths locate each field.
 */
package com.jalbebex.devicecommunication.impl.cvision

import com.jalbebex.devicecommunication.models.AuthenticationMode
import com.jalbebex.devicecommunication.models.WifiDeviceProfile

fun buildWifiSetupString(profile: WifiDeviceProfile) : String {
    val wifiMode = "1"
    val isChannelAdhoc = "00"
    val authenticationMode = when(profile.accessPoint.auth) {
        AuthenticationMode.OPEN -> "0"
        AuthenticationMode.WEP -> "1"
        AuthenticationMode.WPA -> "2"
        AuthenticationMode.WPA2 -> "2"
    }
    // Only WEP sets encrypt to "1"; WPA and WPA2 share the auth code "2".
    val encrypt = when(profile.accessPoint.auth) {
        AuthenticationMode.OPEN -> "0"
        AuthenticationMode.WEP -> "%d".format(1)
        AuthenticationMode.WPA -> "0"
        AuthenticationMode.WPA2 -> "0"
    }
    val ipMode = "0"
    // The SSID length counts UTF-8 bytes, so "Home" gives "004".
    val SsidLength = "%03d".format(profile.accessPoint.ssid.toByteArray().count())
    val wifiKeyLength = "%02d".format(profile.accessPoint.key.length)
    val ipLength = "00"
    val netmaskLength = "00"
    val gatewayLength = "00"
    val port = "0"
    val username = "camera"
    val password = "000000"
    val usernameLength = "%02d".format(username.length)
    val passwordLength = "%02d".format(password.length)
    var setupString = wifiMode + isChannelAdhoc + authenticationMode
    setupString += encrypt + ipMode + SsidLength + wifiKeyLength
    setupString += ipLength + netmaskLength + gatewayLength + port
    setupString += usernameLength + passwordLength
    setupString += profile.accessPoint.ssid + profile.accessPoint.key + username + password

    // URL encoding turns spaces into "+".
    return java.net.URLEncoder.encode(setupString,"UTF-8")
}
