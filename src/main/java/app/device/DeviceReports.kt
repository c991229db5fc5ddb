/*
 * Routes each decoded robot report to its controller by matching on the report's concrete type.
 * Robot status goes to the controller's state subject, and message events are passed on to
 * postEvent. Measurements and settings land in deviceStore, either emitted on a store subject with
 * onNext or written over a plain field. Map reports merge into the existing map data through
 * update. Lists and maps taken from a report are copied into a new ArrayList or HashMap before
 * they are stored.
 */
package app.device

import app.model.DeviceData
import app.model.SilenceModel
import protocol.BatteryPercentage
import protocol.ChildSafetyLock
import protocol.DeviceEvents
import protocol.DeviceVoiceId
import protocol.DockPoseEvent
import protocol.DrawingSweepTrack
import protocol.DyeingMap
import protocol.EntireExploreMap
import protocol.EntireSweepMap
import protocol.ExploreMap
import protocol.FirmwareInfo
import protocol.FirmwareProcess
import protocol.FirmwareUpgradeSuccess
import protocol.MessageEvent
import protocol.MopModeEvent
import protocol.NetworkInfo
import protocol.Pose
import protocol.RobotStatus
import protocol.RobotTrack
import protocol.SilenceMode
import protocol.SmartAreaMode
import protocol.SmartPressurization
import protocol.SweepArea
import protocol.SweepDirectionEvent
import protocol.SweepFanModeEvent
import protocol.SweepMap
import protocol.SweepMopMode
import protocol.SweepPartitionSize
import protocol.SweepRegionList
import protocol.SweepTime
import protocol.SweepingRegion
import protocol.VirtualWalls
import protocol.VoiceUpgradeProcess
import protocol.VoiceUpgradeSuccess
import protocol.VoiceVolume
import protocol.WaterBoxOn
import kotlin.math.roundToInt

/**
 * What one robot report changes in its controller: the state subject (ROBOT_STATUS and the answer
 * to HELLO) and the report store. Reports that only a screen reads pass through unchanged.
 */
internal fun applyReport(controller: DeviceController, data: DeviceData) {
    val store = controller.deviceStore
    // The when is used as a statement, and its empty else branch makes any unlisted report type a
    // no-op.
    when (data) {
        is RobotStatus -> controller.publishState(data.state)
        is BatteryPercentage -> store.battery.onNext(data.percentage)
        is SweepArea -> store.area.onNext(data.area.roundToInt())
        is SweepTime -> store.time.onNext(data.time.roundToInt())
        is Pose -> store.pose = data.pose
        is DockPoseEvent -> store.dock = data.pose
        is ExploreMap -> store.mapData.update(data.data)
        is EntireExploreMap -> store.mapData.update(data.data)
        is SweepMap -> store.sweepMapData.update(data.data)
        is EntireSweepMap -> store.sweepMapData.update(data.data)
        is VirtualWalls -> store.virtualWall = ArrayList(data.walls)
        is SweepRegionList -> store.regions = ArrayList(data.regions)
        is SweepingRegion -> store.smartSweeping = HashMap(data.regions)
        is RobotTrack -> store.robotrackCache.update(data.points, data.start, data.offset)
        is DrawingSweepTrack -> store.drawingSweepTracks = DrawingSweepTrackData(data.id, ArrayList(data.tracks.map { ArrayList(it) }))
        is DyeingMap -> {
            // Each DyeingMap field is optional, and a null field leaves its stored value
            // untouched. For example, a report carrying only doors keeps the previous map and
            // enabled flag.
            data.enabled?.let { store.isDyeingMapEnabled = it }
            data.map?.let { store.dyeingMapData.update(it) }
            data.doors?.let { store.smartDoor = it }
            // This replaces smartSweeping as a whole, the same field that SweepingRegion writes,
            // so whichever of the two reports arrives last decides its value.
            data.sweepAreas?.let { store.smartSweeping = HashMap(it) }
        }
        is SmartAreaMode -> store.smartAreaProperty = data
        is NetworkInfo -> {
            // The three values are emitted one after another, so a subscriber to ip runs before
            // the mac and ssid subjects hold the new values.
            store.ip.onNext(data.ip)
            store.mac.onNext(data.mac)
            store.ssid.onNext(data.ssid)
        }
        is SweepFanModeEvent -> store.sweepFanMode = data.mode
        is MopModeEvent -> store.mopMode = data.mode
        is SweepMopMode -> store.sweepMopMode = data.mode
        is SweepDirectionEvent -> store.sweepDirection = data.direction
        is WaterBoxOn -> store.isWaterBoxOn = data.on
        is SweepPartitionSize -> store.sweepPartitionSize = data.size
        is ChildSafetyLock -> store.childSafetyLockStatus.onNext(data.enabled)
        is SilenceMode -> store.dndData.onNext(SilenceModel(data.enabled, data.startTime, data.endTime))
        is SmartPressurization -> data.value()?.let { store.smartPressurization.onNext(it) }
        is FirmwareInfo -> {
            // The version and the upgrade-success support flag are written together from the same
            // firmware report.
            store.currentFirmwareVersion = data.firmware
            store.supportFirmwareUpgradeSuccess = data.supportsUpgradeSuccess
        }
        is FirmwareProcess -> store.firmwareUpdateProcess.onNext(data.process)
        // Only an update the app started (or the robot reports as running) has a result to tell.
        is FirmwareUpgradeSuccess -> if (controller.isUpdatingFirmware()) {
            // A successful report maps to TaskResult.FINISHED and any other to TaskResult.FAILED.
            controller.onFirmwareUpdateEnded(if (data.success) TaskResult.FINISHED else TaskResult.FAILED)
        }
        is DeviceVoiceId -> store.currentVoiceId = data.voiceId
        is VoiceVolume -> store.voiceVolume = data.volume
        is VoiceUpgradeProcess -> store.deviceVoiceChangingProcess.onNext(data.process)
        is VoiceUpgradeSuccess -> {
            // The pending voice id becomes current only on success. On failure, currentVoiceId
            // keeps its earlier value.
            if (data.success) store.pendingVoiceId?.let { store.currentVoiceId = it }
            // The pending id is cleared in both cases, so a later result cannot apply a stale id.
            store.pendingVoiceId = null
            // Listeners are notified after the store is updated, so reading currentVoiceId in the
            // callback sees the new value.
            controller.notifyConfigResult(if (data.success) ConfigResult.FINISHED else ConfigResult.FAILED)
        }
        is MessageEvent -> controller.postEvent(data)
        is DeviceEvents -> data.events.forEach { controller.postEvent(it) }
        else -> {}
    }
}
