/*
 * Wraps a single nullable value of any type, with equality and hashCode taken from it.
 */
package com.jalbebex.devicecommunication.models

data class StopRecordingMessage(val value : Any?)
