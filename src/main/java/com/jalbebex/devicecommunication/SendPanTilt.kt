/*
 * Wraps one PanTiltActor.Direction; data-class equals and hashCode compare only that direction.
 */
package com.jalbebex.devicecommunication

data class SendPanTilt(val direction: PanTiltActor.Direction)
