/*
 * Names one key to read; a GetRequest carries a list of these.
 */
package com.jalbebex.devicecommunication.hubble

import java.io.Serializable

data class GetValue(
    var key: String
) : Serializable
