/*
 * Bundles a target SSID, password, protocol, API key and initial values into one serializable
 * object.
 */
package com.jalbebex.devicecommunication.hubble

import java.io.Serializable

/**
 * Every property is var, so equals and hashCode change when a field is reassigned.
 */
data class SetupRequest(
    var targetSsid: String,
    var password: String,
    var protocol: String,
    var apiKey: String,
    var initalSetupValues: List<SetValue>
) : Serializable
