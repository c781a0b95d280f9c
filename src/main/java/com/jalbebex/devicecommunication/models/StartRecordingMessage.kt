/*
 * Holds one nullable payload of any type, and its equality compares that payload alone.
 */
package com.jalbebex.devicecommunication.models

data class StartRecordingMessage(val value : Any?)
