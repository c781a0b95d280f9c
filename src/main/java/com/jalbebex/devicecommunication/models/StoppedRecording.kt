/*
 * Holds one payload of any type, which may be null, and destructures to that value.
 */
package com.jalbebex.devicecommunication.models

data class StoppedRecording(val value : Any?)
