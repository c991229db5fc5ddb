package app.map

/**
 * Position (metres) and orientation (radians) of the robot or its dock. yaw is the heading.
 */
data class DockPose(
    val x: Float,
    val y: Float,
    val z: Float,
    val yaw: Float,
    val roll: Float,
    val pitch: Float
)
