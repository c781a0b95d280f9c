/*
 * Names four Wi-Fi security modes: open, WEP, WPA and WPA2.
 */
package com.jalbebex.devicecommunication.models

enum class AuthenticationMode {
    OPEN, WEP, WPA, WPA2
}
