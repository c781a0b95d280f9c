/*
 * Bundles the keys to read into one request tagged "get".
 */
package com.jalbebex.devicecommunication.hubble

import java.io.Serializable

data class GetRequest(
    var values: List<GetValue>
) : Serializable {
    /**
     * Declared in the body, so data-class equals, hashCode and toString leave it out.
     */
    val type = "get"
}
