package com.dorrinia.android.robohome.views.device

import android.graphics.RectF
import android.view.View
import activity.BaseActivity
import app.feedback.AppUtils
import app.robohome.devicepresenter.FanModeListener
import app.robohome.devicepresenter.FeatureStateListener
import app.robohome.devicepresenter.ImageControlDelegate
import app.robohome.devicepresenter.ManualControlController
import app.robohome.devicepresenter.ManualControlDelegate
import app.robohome.devicepresenter.MapEditPresenter
import app.robohome.devicepresenter.DeviceStateListener
import app.robohome.devicepresenter.ModeSelectListener
import app.robohome.devicepresenter.MoreFuncDelegate
import app.robohome.devicepresenter.MoreFunctionListener
import app.robohome.devicepresenter.MopModeListener
import app.robohome.devicepresenter.OperationConfirmListener
import app.robohome.devicepresenter.OperationDelegate
import app.robohome.devicepresenter.VacuumOperationListener
import app.ui.TitleBarListener
import com.dorrinia.android.robohome.views.controls.CenterToolbar
import com.dorrinia.android.robohome.views.controls.map_view.DrawingListener
import com.dorrinia.android.robohome.views.controls.map_view.MapView
import com.dorrinia.android.robohome.views.controls.map_view.MapViewListener
import guide.GuideCallback
import app.map.DockPose
import app.map.MapPoint
import app.map.PhysicalPosition
import app.model.RegionModel
import app.model.MapZone
import app.model.SweepDirection

/**
 * Screen for one device. It receives presenter, map view, widget and guide callbacks through the
 * interfaces below and routes them to its views.
 */
class DeviceActivity :
    BaseActivity(),
    TitleBarListener,
    OperationConfirmListener,
    OperationDelegate,
    VacuumOperationListener,
    MoreFunctionListener,
    ManualControlDelegate,
    MapViewListener,
    FeatureStateListener,
    MopModeListener,
    ImageControlDelegate,
    MoreFuncDelegate,
    DrawingListener,
    View.OnClickListener,
    ModeSelectListener,
    ManualControlController.ManualControlListener,
    FanModeListener,
    DeviceStateListener,
    GuideCallback {

    private var toolbar: CenterToolbar? = null
    /**
     * The lateinit fields here and viewModel below throw UninitializedPropertyAccessException if a
     * callback touches them before they are assigned. They must be set before the presenter or map
     * view can call back.
     */
    private lateinit var mapView: MapView
    private lateinit var widgetVacuumInfo: VacuumInformationWidget
    private lateinit var widgetSdpOperation: SDPOperationWidget
    private lateinit var widgetSweepDirection: VacuumSweepDirectionWidget
    private lateinit var imageControlPanel: VacuumImageControlPanel
    private lateinit var operationConfirmWidget: DeviceOperationConfirmWidget
    private var activePopup: ManualControlController? = null
    private lateinit var viewModel: MapEditPresenter

    companion object

    override fun showWalls(regions: ArrayList<RegionModel>) {
        // runOnUiThread runs the block at once when already on the main thread, and otherwise
        // posts it to the main looper. These view updates therefore always run on the main thread,
        // whatever thread the callback arrives on.
        runOnUiThread { applySweepRegions(regions) }
    }

    override fun showPaths(tracks: List<List<MapPoint>>) {
        mapView.setDrawingTracks(tracks)
    }

    override fun showZones(data: List<MapZone>) {
        mapView.setZones(data)
    }

    override fun showMapBounds(field: RectF) {
        runOnUiThread { zoomToField(field) }
    }

    override fun clearSelection() {
        runOnUiThread { syncMapState() }
    }

    override fun showPositions(doors: List<PhysicalPosition>) {
        runOnUiThread { showDoors(doors) }
    }

    override fun showItems(regions: List<RegionModel>) {
        runOnUiThread { applyRegions(regions) }
    }

    override fun showMode(dock: DockPose) {
        runOnUiThread { applyDockPose(dock) }
    }

    override fun showPhysicalPositions(walls: ArrayList<PhysicalPosition>) {
        runOnUiThread { applyWalls(walls) }
    }

    override fun setSelectedIndex(index: Int) {
        runOnUiThread { applyRegionIndex(index) }
    }

    override fun resetView() {
        runOnUiThread { applyViewReset() }
    }

    override fun showSweepDirection(direction: SweepDirection) {
        widgetSweepDirection.setSweepDirection(direction)
    }

    override fun showMessage(msg: String) {
        AppUtils.showMessage(this, msg)
    }

    override fun setInteractive(interactive: Boolean) {
        runOnUiThread { clearMapSelection() }
    }

    override fun setMode(pose: DockPose) {
        runOnUiThread { updateRobotPose(pose) }
    }

    override fun onClose() {
        // Every close asks the presenter to refresh the map.
        viewModel.refreshMap()
    }
}
