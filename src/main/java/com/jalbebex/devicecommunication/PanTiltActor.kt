package com.jalbebex.devicecommunication

import com.jalbebex.actors.Actor

/**
 * Moves a camera, one command at a time and off the caller's thread: SendPanTilt sends the
 * direction's command, SendLRStop stops a left or right move (lr_stop). The answer is whether the
 * camera took the command.
 */
class PanTiltActor(val device: Device) : Actor() {
    /**
     * The camera moves with the move_left, move_right, move_forward and move_backward commands.
     */
    enum class Direction(val command: String) {
        LEFT("move_left"), RIGHT("move_right"), FORWARD("move_forward"), BACKWARD("move_backward")
    }

    override fun receive(message: Any?): Any {
        return when (message) {
            is SendPanTilt -> device.sendCommandGetSuccess(message.direction.command, null, null)
            is SendLRStop -> device.sendCommandGetSuccess("lr_stop", null, null)
            else -> Unit
        }
    }
}
