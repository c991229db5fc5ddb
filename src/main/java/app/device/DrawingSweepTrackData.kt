package app.device

import app.map.MapPoint

/**
 * 表示绘制扫过的一段轨迹。
 *
 * 轨迹由点集合组成，并与一个 sweepId 关联起来。
 *
 * @property sweepId 清扫的 ID。
 * @property tracks 组成轨迹的各段点列表。
 */
data class DrawingSweepTrackData(
    val sweepId: Int,
    val tracks: ArrayList<ArrayList<MapPoint>> = arrayListOf()
)
