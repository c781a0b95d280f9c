/*
 * Pairs a key with the value to write, which may be null.
 */
package com.jalbebex.devicecommunication.hubble

import java.io.Serializable

data class SetValue(
    var key: String,
    var value: Any?
) : Serializable
