package partition

/**
 * What the partition screen hears from SweepPartitionViewModel when the robot reports its
 * settings.
 */
interface SweepPartitionListener {
    fun setSmartPartitionEnabled(enabled: Boolean)

    fun onSizeChanged(size: Float)
}
