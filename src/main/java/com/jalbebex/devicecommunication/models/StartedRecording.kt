/*
 * Carries one untyped, possibly null value, and copy() can replace that value.
 */
package com.jalbebex.devicecommunication.models

data class StartedRecording(val value : Any?)
