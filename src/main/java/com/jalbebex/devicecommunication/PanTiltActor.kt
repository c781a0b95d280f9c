package com.jalbebex.devicecommunication

class PanTiltActor {
    /**
     * The camera moves with the move_left, move_right, move_forward and move_backward commands.
     */
    enum class Direction {
        LEFT, RIGHT, FORWARD, BACKWARD
    }
}
