/*
 * Bundles key-value pairs to write into one request tagged "set".
 */
package com.jalbebex.devicecommunication.hubble

import java.io.Serializable

data class SetValuesRequest(
    var values: List<SetValue>
) : Serializable {
    val type = "set"
}
