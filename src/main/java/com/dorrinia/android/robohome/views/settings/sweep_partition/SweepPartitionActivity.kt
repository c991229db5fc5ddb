/*
 * Shows and edits the robot's sweep partition setting. A seek bar picks a square partition side
 * from 3 to 6 metres, and a switch toggles smart partition mode when the view model reports it is
 * supported. Two embedded Base64 maps are decoded off the main thread into MapData holders that
 * MapView draws, and a generated zigzag path in a TrackPager previews the chosen size. Changes go
 * through SweepPartitionViewModel; its results are observed on the main thread to dismiss a
 * progress dialog, show toasts and resync the views. All subscriptions share one
 * CompositeDisposable cleared in onDestroy, and a 50 ms animation timer runs only between onStart
 * and onStop.
 */
package com.dorrinia.android.robohome.views.settings.sweep_partition

import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider

import activity.BaseActivity

import com.dorrinia.android.robohome.views.controls.map_view.MapView
import com.tesla.android.vacuum.goog.R

import app.binding.SweepPartitionBinding

import app.device.DeviceSessionManager
import app.device.TrackPager

import app.feedback.AppUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.TimeUnit

import kotlin.math.pow
import kotlin.math.sqrt

import app.logging.Logger

import app.map.MapCodec
import app.map.MapData
import app.map.MapPoint
import app.map.MapSize
import app.map.SweepMap

import partition.SweepPartitionListener
import partition.SweepPartitionViewModel

import app.model.DeviceState

import app.ui.ProgressDialog
import app.ui.TitleBarListener
import app.ui.TitleBarPart

import app.alexa.AppConfigUtil
import app.alexa.AreaUnit
import app.alexa.UnitConverter
import app.alexa.getErrorHandler

/**
 * The activity implements all four callback interfaces itself, so the title bar, the seek bar, the
 * switch and the view model all report straight into this class.
 */
class SweepPartitionActivity :
    BaseActivity(),
    TitleBarListener,
    SeekBar.OnSeekBarChangeListener,
    CompoundButton.OnCheckedChangeListener,
    SweepPartitionListener {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val binding = SweepPartitionBinding.inflate(layoutInflater)
    setContentView(binding.root)
    viewModel = ViewModelProvider(this)[SweepPartitionViewModel::class.java]
    // The listener is passed as a WeakReference, so the view model holds the activity only weakly.
    viewModel.setListener(WeakReference(this))
    // 初始化 views
    binding.titleBar.setDelegate(this)
    mapView = binding.mapView
    layoutSmartPartition = binding.layoutSmartPartition
    switchSmartPartition = binding.switchSmartPartition
    textSmartPartitionDesc = binding.textSmartPartitionDesc

    textPartitionSize = binding.textPartitionSize
    textPartitionSizeData = binding.textSizeData
    layoutPartitionSize = binding.layoutPartitionSize
    seekbarPartitionSize = binding.seekbarPartitionSize
    textPartitionSizeDesc = binding.textPartitionSizeDesc

    // The listener is attached before dataFormat is assigned further down, which is why the
    // formatting code in onProgressChanged checks isInitialized first.
    seekbarPartitionSize.setOnSeekBarChangeListener(this)

    // Progress 0..300 at 0.01 per step maps to a side of 3.00..6.00 m. For example, progress 150
    // gives 3.0 + 1.5 = 4.5.
    seekbarPartitionSize.max = 300

    val deviceId = intent.getStringExtra("INTENT.INTENT_DEVICE_ID")
    // If the extra is missing, no device is set and the view model runs without one.
    deviceId?.let {
      viewModel.setDevice(DeviceSessionManager.instance.findDeviceRefById(it))
    }

    // The switch listener is attached only when smart partition is supported. In the other case
    // onStart hides the switch row.
    if (viewModel.isSmartPartitionSupported()) {
      switchSmartPartition.setOnCheckedChangeListener(this)
    }

    val areaUnit = AppConfigUtil.instance.areaUnit
    // The meter pattern formats a Float to two decimals, and the feet pattern formats an Int
    // padded to width 2. Callers must therefore pass metersToFeet(...).toInt() for feet. A
    // mismatched argument throws an IllegalFormatException, which is an IllegalArgumentException
    // and is caught where the text is formatted.
    val fmt = when (areaUnit) {
      AreaUnit.UNIT_METER -> "%.2f ${getString(R.string.activity_sweep_partition_text_unit_meter)}"
      AreaUnit.UNIT_FEET -> "%2d ${getString(R.string.activity_sweep_partition_text_unit_feet)}"
    }
    dataFormat = fmt
  }

  /**
   * This runs each time the activity becomes visible, so the switch, the size views and the map
   * layers are re-read from the view model every time, not only once in onCreate.
   */
  override fun onStart() {
    super.onStart()

    if (!viewModel.isSmartPartitionSupported()) {
      layoutSmartPartition.visibility = View.GONE
      switchSmartPartition.visibility = View.GONE
      textSmartPartitionDesc.visibility = View.GONE
      updateSizeText()
    } else {
      // Writing isChecked can fire onCheckedChanged. That handler returns at once because the new
      // value equals isSmartPartitionEnabled().
      switchSmartPartition.isChecked = viewModel.isSmartPartitionEnabled()
      if (viewModel.isSmartPartitionEnabled()) {
        setSizeViewsHidden(true)
      }
      updateSizeText()
    }

    // The three layers are the explore map, the partition map and the preview path, with the
    // second slot left empty. The activity's own fields keep these objects alive behind the weak
    // references.
    mapView.initLayers(
        WeakReference(exploreMapData),
        null,
        WeakReference(partitionMapData),
        WeakReference(pathDrawer))
    // The map is drawn at 1.5 times the screen density.
    mapView.setScale(resources.displayMetrics.density * 1.5f, false)
    // The regular layers are hidden while smart partition is on, and the smart area layer is shown
    // instead below.
    mapView.setLayersVisible(!viewModel.isSmartPartitionEnabled())

    // Map loading is asynchronous, so the preview path drawn just after may appear before the map
    // does.
    loadExploreMap()

    if (!viewModel.isSmartPartitionEnabled()) {
      drawPartitionPreview(viewModel.partitionSize())
      mapView.hideSmartAreaLayer()
    } else {
      mapView.showSmartAreaLayer()
    }

    loadSmartPartitionMap()

    // Ticks every 50 ms (about 20 per second) on the computation scheduler. Each tick steps the
    // map animation on the main thread.
    refreshTimer =
        Observable.interval(50, TimeUnit.MILLISECONDS, Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = getErrorHandler(), onNext = { mapView.updateAnimation() })
            .also { h -> disposables.add(h) }
  }

  override fun onStop() {
    super.onStop()

    // Stops the animation ticks while the activity is not visible. onStart creates a fresh timer
    // next time.
    refreshTimer?.dispose()
    refreshTimer = null
  }

  override fun onDestroy() {
    super.onDestroy()

    // Clearing disposes every pending map decode, preview build and save, so none of their
    // callbacks touch views after destruction.
    disposables.clear()
    viewModel.release()
  }

  /**
   * Decodes the partition map payload off the main thread. If MapCodec returns null, the !! throws
   * and the error is only logged, leaving the partition layer empty.
   */
  private fun loadSmartPartitionMap() {
    Observable.just(SMART_PARTITION_MAP)
        .subscribeOn(Schedulers.computation())
        .map {
          val bytes = Base64.decode(it, Base64.DEFAULT)
          val map = MapCodec.decode(bytes)!!

          // If the 0.05 point is the size of one cell, then 210 cells span 10.5 m, from -5.25 to
          // 5.25 on each axis. That puts (0, 0) at the middle, which matches the centring in
          // loadExploreMap.
          SweepMap(MapPoint(-5.25f, -5.25f), MapSize(210, 210), MapPoint(0.05f, 0.05f), Date().time, map)
        }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeBy(onError = { Logger.error(it) }, onNext = { sweepMap ->
          partitionMapData.update(sweepMap)

          mapView.loadMapData(partitionMapData.current())
        })
        .also { h -> disposables.add(h) }
  }

  /**
   * Decodes the explore map with the same geometry as the partition map. It then limits scrolling
   * to the map's bounds and centres the view on (0, 0).
   */
  private fun loadExploreMap() {
    Observable.just(EXPLORE_MAP_DATA)
        .subscribeOn(Schedulers.computation())
        .map {
          val bytes = Base64.decode(it, Base64.DEFAULT)
          val map = MapCodec.decode(bytes)!!
          SweepMap(MapPoint(-5.25f, -5.25f), MapSize(210, 210), MapPoint(0.05f, 0.05f), Date().time, map)
        }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeBy(onError = { Logger.error(it) }, onNext = { sweepMap ->
          exploreMapData.update(sweepMap)

          mapView.showScrollArea(exploreMapData.bounds)

          mapView.setCenter(MapPoint(0f, 0f), false)
        })
        .also { h -> disposables.add(h) }
  }

  /**
   * Called both for user drags and for the programmatic progress writes in updateSizeText. The
   * preview is redrawn in both cases, but only user drags are recorded for saving.
   */
  override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
    // 范围是 3 ~ 6
    val pendingSize: Float = 3.0f + 0.01f * progress.toFloat()
    // For example, progress 127 gives a pending size of 3.0 + 1.27 = 4.27 m.
    drawPartitionPreview(pendingSize)

    Logger.log("progress: $progress, size: $pendingSize")

    if (!fromUser) {
      return
    }

    // onStopTrackingTouch saves this value. Programmatic changes never set it, so they never
    // trigger a save.
    lastProgress = progress

    // The formatted text follows the drag live. A format failure is swallowed, which leaves the
    // previous text on screen.
    if (::dataFormat.isInitialized && ::textPartitionSizeData.isInitialized) {
      try {
        val text = when (AppConfigUtil.instance.areaUnit) {
          AreaUnit.UNIT_METER -> String.format(dataFormat, pendingSize)
          AreaUnit.UNIT_FEET ->
              String.format(dataFormat, UnitConverter.metersToFeet(pendingSize).toInt())
        }
        textPartitionSizeData.text = text
      } catch (err: IllegalArgumentException) {
      }
    }
  }

  override fun onStartTrackingTouch(bar: SeekBar?) {}
  override fun onStopTrackingTouch(bar: SeekBar?) {
    // Null means the thumb was not dragged since the last save, so there is no new value to save.
    if (lastProgress == null) {
      return
    }

    // Dismisses a dialog left over from an earlier save before tracking the new one.
    progressDialog?.dismiss()
    val dialog = ProgressDialog.Builder(this).create()
    progressDialog = dialog

    val progress = lastProgress!!
    // Cleared before the request is sent, so releasing the thumb again without dragging does not
    // send the same value a second time.
    lastProgress = null
    // Uses the same mapping as onProgressChanged, so the saved size matches the preview just
    // drawn.
    val pendingSize = 3.0f + 0.01f * progress
    drawPartitionPreview(pendingSize)

    // On an error or a false result, a failure toast is shown. In every case updateSizeText then
    // resets the text and the seek bar to whatever partitionSize() reports.
    viewModel
        .setPartitionSize(pendingSize)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeBy(
            onError = {
              dialog.dismiss()
              AppUtils.showToast(
                  this, R.string.activity_sweep_partition_warning_failed_to_save)
              updateSizeText()
            },
            onSuccess = { success: Boolean ->
              dialog.dismiss()
              if (!success) {
                AppUtils.showToast(
                    this, R.string.activity_sweep_partition_warning_failed_to_save)
              } else {
                // 根据当前的设备状态来判断是否弹异常
                when (viewModel.deviceReference()?.get()?.stateSubject?.value) {
                  DeviceState.BACK_TO_CHARGE,
                  DeviceState.SWEEPING,
                  DeviceState.SWEEPING_PAUSED,
                  DeviceState.SWEEP_SPOT,
                  DeviceState.SWEEP_SPOT_PAUSED,
                  DeviceState.REGION_SWEEP,
                  DeviceState.REGION_SWEEP_PAUSED,
                  DeviceState.SMART_SWEEP,
                  DeviceState.SMART_SWEEP_PAUSE,
                  DeviceState.DRAWING_SWEEP,
                  DeviceState.DRAWING_SWEEP_PAUSED -> {
                    AppUtils.showToast(
                        this, R.string.activity_sweep_partition_warning_effect_in_next_clean)
                  }
                  else -> {}
                }
              }
              updateSizeText()
            })
        .also { h -> disposables.add(h) }
  }

  /**
   * The early return also absorbs the callbacks caused by this code's own writes to isChecked. For
   * example, after a firmware failure the switch is set to !checked, and that value equals the
   * current enabled state, so the handler stops there.
   */
  override fun onCheckedChanged(button: CompoundButton?, checked: Boolean) {
    if (checked == viewModel.isSmartPartitionEnabled()) {
      return
    }

    // 检查当前的固件版本要求
    if (!viewModel.isFirmwareSupported()) {
      switchSmartPartition.isChecked = !checked
      AppUtils.showToast(
          this,
          R.string.activity_sweep_partition_warning_smart_partition_firmware_require)
      return
    }

    // 检查操作权限
    progressDialog?.dismiss()
    // Any earlier save dialog is dismissed first. A restricted user gets a toast and no request is
    // sent.
    if (viewModel.isOperationRestricted()) {
      AppUtils.showToast(this, R.string.activity_random_try_warning_no_operate_permission)
      return
    }

    // This dialog is kept only in this local variable, not in progressDialog, so only the
    // callbacks below dismiss it.
    val progress = ProgressDialog.Builder(this).create()

    // updateSmartPartition emits the state the device ended up in. If that differs from the
    // request, the switch is toggled back. The size views and map layers always follow the
    // returned state, not the requested one.
    viewModel
        .updateSmartPartition(checked)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeBy(
            onError = {
              progress.dismiss()
              AppUtils.showToast(
                  this,
                  R.string.activity_weep_partition_warning_failed_to_enable_smart_partition)
              switchSmartPartition.toggle()
            },
            onSuccess = { enable ->
              progress.dismiss()

              if (enable != checked) {
                AppUtils.showToast(
                    this,
                    R.string.activity_weep_partition_warning_failed_to_enable_smart_partition)
                switchSmartPartition.toggle()
              } else {
                AppUtils.showToast(
                    this, R.string.activity_sweep_partition_warning_effect_in_next_clean)
              }

              setSizeViewsHidden(enable)

              if (enable) {
                mapView.showSmartAreaLayer()
              } else {
                mapView.hideSmartAreaLayer()
              }

              mapView.setLayersVisible(!enable)
            })
        .also { h -> disposables.add(h) }
  }

  /**
   * The view model calls this when it learns the device state. The size views are hidden only when
   * the mode is enabled and both support checks pass.
   */
  override fun setSmartPartitionEnabled(enabled: Boolean) {
    switchSmartPartition.isChecked = enabled

    setSizeViewsHidden(
        enabled && viewModel.isSmartPartitionSupported() && viewModel.isFirmwareSupported())
  }

  /**
   * The argument is ignored: updateSizeText re-reads partitionSize() from the view model.
   */
  override fun onSizeChanged(size: Float) {
    updateSizeText()
  }

  override fun onTitleBarAction(element: TitleBarPart) {
    // Only the back action is handled. Every other title bar element does nothing.
    if (element == TitleBarPart.BACK) {
      finish()
    }
  }

  /**
   * Toggles the four size-related views together. The smart partition switch row is not affected.
   */
  private fun setSizeViewsHidden(hidden: Boolean) {
    val visibility = if (hidden) View.GONE else View.VISIBLE
    textPartitionSize.visibility = visibility
    textPartitionSizeData.visibility = visibility
    layoutPartitionSize.visibility = visibility
    textPartitionSizeDesc.visibility = visibility
  }

  /**
   * Pushes the view model's stored size into both the text and the seek bar. It is used after
   * saves, on start and when the view model reports a size change.
   */
  private fun updateSizeText() {
    var side = viewModel.partitionSize()

    // 根据当前的地图单位新更新大小显示
    if (::textPartitionSizeData.isInitialized && ::dataFormat.isInitialized) {
      try {
        val text = when (AppConfigUtil.instance.areaUnit) {
          AreaUnit.UNIT_METER -> String.format(dataFormat, side)
          AreaUnit.UNIT_FEET ->
              String.format(dataFormat, UnitConverter.metersToFeet(side).toInt())
        }
        textPartitionSizeData.text = text
      } catch (err: IllegalArgumentException) {
      }
    }

    // This inverts the progress mapping: 4.5 m gives (4.5 - 3) / 0.01 = 150. toInt truncates, so
    // float error such as 149.99 lands on 149. Setting progress fires onProgressChanged with
    // fromUser false, which redraws the preview without saving.
    seekbarPartitionSize.progress = ((side - 3) / 0.01f).toInt()
  }

  /**
   * Builds the preview path on the computation scheduler. Each result replaces the drawn path and
   * passes a new, increasing index to the map view.
   */
  private fun drawPartitionPreview(newSize: Float) {
    Observable.just(newSize)
        .subscribeOn(Schedulers.computation())
        .map { buildSmartPartitionPath(it) }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeBy(onError = getErrorHandler(), onNext = { path ->
          pathDrawer.update(path, 0, partitionIndex)
          mapView.setSmartSweepIndex(partitionIndex++)
        })
        .also { h -> disposables.add(h) }
  }

  /**
   * Collects every subscription in the activity, including the animation timer.
   */
  private val disposables = CompositeDisposable()
  /**
   * The three MapData and TrackPager holders are owned here and lent to mapView through weak
   * references in onStart.
   */
  private val exploreMapData = MapData()
  private val partitionMapData = MapData()
  private val pathDrawer = TrackPager()
  private lateinit var viewModel: SweepPartitionViewModel
  private lateinit var mapView: MapView
  private lateinit var layoutSmartPartition: ConstraintLayout
  private lateinit var switchSmartPartition: Switch
  private lateinit var textSmartPartitionDesc: TextView
  private lateinit var textPartitionSize: TextView
  private lateinit var textPartitionSizeData: TextView
  private lateinit var layoutPartitionSize: ConstraintLayout
  private lateinit var seekbarPartitionSize: SeekBar
  private lateinit var textPartitionSizeDesc: TextView
  /**
   * Holds only the dialog shown for a size save.
   */
  private var progressDialog: ProgressDialog? = null

  /**
   * Holds the last progress value from a user drag that has not yet been saved, or null when there
   * is nothing to save.
   */
  private var lastProgress: Int? = null
  private var refreshTimer: Disposable? = null
  /**
   * Increases with every preview drawn and is passed to the map view each time.
   */
  private var partitionIndex = 0

  private lateinit var dataFormat: String

  companion object {
    /**
     * Samples a circle with the given centre and radius every 0.05 in x, from startPt.x toward
     * endPt.x, stopping before endPt.x; the y values of both points are ignored. Moving right
     * takes the upper half, centre.y + sqrt(r² - dx²). Where r² - dx² drops below zero, y falls
     * back to centre.y. With radius 0.3 and x running from centre.x - 0.3 to centre.x, about 6
     * points are produced, the first one at height centre.y.
     */
    private fun buildArcPoints(
        center: MapPoint, radius: Float, startPt: MapPoint, endPt: MapPoint
    ): List<MapPoint> {
      val points = ArrayList<MapPoint>()

      val x0 = center.x
      val y0 = center.y
      val r = radius
      val rSquare = r * r

      var step: Float
      var ascending: Boolean
      // The sign of the step follows the direction from startPt to endPt, so both loops below move
      // toward endPt.x.
      if (startPt.x > endPt.x) {
        step = -0.05f
        ascending = false
      } else {
        step = 0.05f
        ascending = true
      }
      if(ascending) {
        var x = startPt.x
        while (x < endPt.x) {
          val xOffset = (x - x0).pow(2.0f)
          val yOffset: Float
          if (startPt.x > endPt.x) {
            yOffset = -sqrt(rSquare - xOffset) + y0
          } else {
            yOffset = sqrt(rSquare - xOffset) + y0
          }

          val newY = if (rSquare - xOffset >= 0) yOffset else y0
          points.add(MapPoint(x, newY))

          x += step
        }
      }else{
        // Moving left takes the lower half, centre.y - sqrt(r² - dx²).
        var x = startPt.x
        while (x > endPt.x) {
          val xOffset = (x - x0).pow(2.0f)
          val yOffset: Float
          if (startPt.x > endPt.x) {
            yOffset = -sqrt(rSquare - xOffset) + y0
          } else {
            yOffset = sqrt(rSquare - xOffset) + y0
          }

          val newY = if (rSquare - xOffset >= 0) yOffset else y0
          points.add(MapPoint(x, newY))

          x += step
        }
      }

      return points
    }

    /**
     * Samples a half circle every 0.01 in x, and only from left to right. A positive direction
     * picks the half above centre.y, and any other value picks the half below. With radius 0.09
     * over a span of 0.18, this yields about 18 points.
     */
    private fun buildArcSegment(
        center: MapPoint, radius: Float, startPt: MapPoint, endPt: MapPoint, direction: Int
    ): List<MapPoint> {
      val points = ArrayList<MapPoint>()

      val x0 = center.x
      val y0 = center.y
      val r = radius
      val rSquare = r.pow(2.0f)

      var x = startPt.x
      while (x < endPt.x) {
        val xOffset = (x - x0).pow(2.0f)

        val yOffset: Float
        if (direction > 0) {
          yOffset = sqrt(rSquare - xOffset) + y0
        } else {
          yOffset = -sqrt(rSquare - xOffset) + y0
        }

        val newY = if (rSquare - xOffset >= 0) yOffset else y0
        points.add(MapPoint(x, newY))

        x += 0.01f
      }

      return points
    }

    /**
     * Builds a preview of a square partition of side it, with its corner at (-4.75, -4.75). The
     * path starts at the corner and adds four rounded corner arcs of radius 0.3, then a zigzag
     * sweep of columns 0.18 apart. For a side of 3, the square reaches -1.75 on each axis.
     */
    private fun buildSmartPartitionPath(it: Float): ArrayList<MapPoint> {
      val path = ArrayList<MapPoint>()

      // 原点始终为 -4.75, -4.75
      val origin = MapPoint(-4.75f, -4.75f)
      val partitionSize = it
      val arcRadius = 0.1f * 3

      path.add(origin)
      path.addAll(buildArcPoints(
          MapPoint(origin.x + arcRadius, origin.y + partitionSize - arcRadius),
          arcRadius,
          MapPoint(origin.x, origin.x + partitionSize - arcRadius),
          MapPoint(origin.x + arcRadius, origin.x + partitionSize)
      ))
      path.addAll(buildArcPoints(
          MapPoint(
              origin.x + partitionSize - arcRadius,
              origin.y + partitionSize - arcRadius),
          arcRadius,
          MapPoint(
              origin.x + partitionSize - arcRadius, origin.y + partitionSize),
          MapPoint(origin.x + partitionSize, origin.y + partitionSize - arcRadius)
      ))
      path.addAll(buildArcPoints(
          MapPoint(
              origin.x + partitionSize - arcRadius,
              origin.y + arcRadius),
          arcRadius,
          MapPoint(origin.x + partitionSize, origin.y + arcRadius),
          MapPoint(origin.y + partitionSize - arcRadius, origin.y)
      ))
      path.addAll(buildArcPoints(
          MapPoint(origin.x + arcRadius, origin.y + arcRadius), arcRadius,
          MapPoint(origin.x + arcRadius, origin.y),
          MapPoint(origin.x, origin.y + arcRadius)
      ))

      // 弓字形路径
      val sweepStep = 0.18f
      var sweepDir = 1

      var currentUp: Float
      var currentDown: Float

      val sweepDiv = 2

      // 往上走往下折
      currentUp = origin.y + sweepStep
      currentDown = origin.x + partitionSize - sweepStep
      var currentX = origin.x
      // Stops while there is still room for two more steps before the right edge. For a side of 3,
      // columns run while currentX is below -2.11, which gives about 15 columns and ends with
      // currentX near -2.05.
      while (sweepStep * sweepDiv + currentX < origin.x + partitionSize) {
        // Each column's ends are pulled in by half a step (0.09). In the first column, currentUp
        // is -4.57, so yUp is -4.48. currentDown is -1.93, so yDown is -2.02.
        val yUp = if (sweepDir > 0) currentUp + sweepStep / sweepDiv else currentUp - sweepStep / sweepDiv
        val yDown = if (sweepDir > 0) currentDown - sweepStep / sweepDiv else currentDown + sweepStep / sweepDiv

        currentX += sweepStep
        val up = MapPoint(currentX, yUp)
        val down = MapPoint(currentX, yDown)

        path.add(up)
        path.add(down)

        // A half circle of radius 0.09 joins this column's end to the start of the next column.
        // Its side alternates with sweepDir.
        path.addAll(
            buildArcSegment(
                center = MapPoint(currentX + sweepStep / sweepDiv, yDown),
                radius = sweepStep / sweepDiv,
                startPt = MapPoint(currentX, yDown),
                endPt = MapPoint(currentX + sweepStep, yDown),
                direction = sweepDir))

        // Flips the direction and swaps which edge each end sits on, so the next column runs the
        // opposite way.
        sweepDir *= -1
        if (sweepDir > 0) {
            currentUp = origin.y + sweepStep
            currentDown = origin.y + partitionSize - sweepStep
        } else {
            currentUp = origin.y + partitionSize - sweepStep
            currentDown = origin.y + sweepStep
        }
      }

      // Closes the path at the square's right edge, level with the last column's starting end.
      path.add(MapPoint(origin.x + partitionSize, currentUp))

      return path
    }

    /**
     * Base64 map payload for the partition layer, decoded in loadSmartPartitionMap.
     */
    private const val SMART_PARTITION_MAP = "UkxFgX9ErAAAgf8Agf8Agf8Agf8AgfYAgZwFgSoEgQwAgZwFgSoEgQwAgZwFgSoEgQwAgZwFgSoE\ngQwAgZwFgSoEgQwAgZwFgSoEgQwAgZwFgSoEgQwAgZwFgSoEgQwAgZwFgSoEgQwAgZwFgSoEgQwA\ngZwFgSoEgQwAgZwFgSoEgQwAgZwFgSoEgQwAgZwFgSoEgQwAgZwFgSoEgQwAgZwFgSoEgQwAgZwF\ngSoEgQwAgZwFgSoEgQwAgZwFgSoEgQwAgZwFgSoEgQwAgZwFgSoEgQwAgZwFgSoEgQwAgZwFgSoE\ngQwAgZwFgSoEgQwAgZwFgSoEgQwAgZwFgSoEgQwAgZwFgSoEgQwAgZwFgSoEgQwAgZwFgSoEgQwA\ngZwFgSoEgQwAgZwFgSoEgQwAgZwFgSoEgQwAgZwFgSoEgQwAgZwFgSoEgQwAgZwFgSoEgQwAgZwF\ngSoEgQwAgZwFgTYAgZwFgTYAgZwFgTYAgZwFgTYAgZwFgTYAgZwFgTYAgZwFgTYAgZwFgTYAgZwF\ngTYAgZwFgTYAgZwFgTYAgZwFgTYAgZwFgTYAgZwFgTYAgZwFgTYAgZwFgTYAgZwFgTYAgZwFgTYA\ngZwFgTYAgZwFgTYAgZwFgTYAgZwFgTYAgZwFgTYAgZwFgTYAgZwFgTYAgYkGB4FIAIGJBoE9B4EM\nAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJ\nBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9\nB4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EM\nAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJ\nBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9\nB4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EM\nAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJ\nBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9\nB4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EM\nAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJBoE9B4EMAIGJBgCBPAeBDACB\niQYAgTwHgQwAgYkGAIE8B4EMAIGJBgCBPAeBDACBiQYAgTwHgQwAgYkGAIE8B4EMAIGJBgCBPAeB\nDACBiQYAgTwHgQwAgYkGAIE8B4EMAIGJBgCBPAeBDACBiQYAgTwHgQwAgYkGAIE8B4EMAIGJBgCB\nPAeBDACBiQYAgTwHgQwAgYkGAIE8B4EMAIGJBgCBPAeBDACBiQYAgTwHgQwAgYkGAIE8B4EMAIGJ\nBgCBPAeBDACBiQYAgTwHgZYAgTwHgZYAgTwHgZYAgTwHgZYAgTwHgZYAgTwHgZYAgTwHgZYAgTwH\ngZYAgTwHgZYAgTwHgZYAgTwHgZYAgTwHgZYAgTwHgZYAgTwHgZYAgTwHgZYAgTwHgZYAgTwHgZYA\ngTwHgZYAgTwHgZYAgTwHgZYAgTwHgZYAgTwHgZYAgTwHgZYAgTwHgZYAgTwHgZYAgTwHgZYAgTwH\ngZYAgTwHgZYAgTwHgZYAgTwHgZYAgTwHgZYAgTwHgZYAgTwHgZYAgTwHgZYAgTwHgZYAgTwHgZYA\ngTwHgZYAgTwHgZYAgTwHgZYAgTwHgZYAgTwHgZYAgTwHgZYAgTwHgZYAgRIHgcAAgRIHgcAAgRIH\ngcAAgRIHgcAAgRIHgcAAgRIHgcAAgRIHgcAAgRIHgcAAgRIHgf8Agf8Agf8Agf8Agf8Agf8AgcYA\n"

    /**
     * Base64 map payload for the explore layer, decoded in loadExploreMap.
     */
    private const val EXPLORE_MAP_DATA = "UkxFgX9ErAAAgf8Agf8Agf8AgU8AgcrIgQgAgcrIgQgAyMiBxTKBA8iBCADIyIHFMoEDyIEIAMjI\ngcUygQPIgQgAyMiBxTKBA8iBCADIyIHFMoEDyIEIAMjIgcUygQPIgQgAyMiBxTKBA8iBCADIyIHF\nMoEDyIEIAMjIgcUygQPIgQgAyMiBxTKBA8iBCADIyIHFMoEDyIEIAMjIgcUygQPIgQgAyMiBxTKB\nA8iBCADIyIHFMoEDyIEIAMjIgcUygQPIgQgAyMiBxTKBA8iBCADIyIHFMoEDyIEIAMjIgcUygQPI\ngQgAyMiBxTKBA8iBCADIyIHFMoEDyIEIAMjIgcUygQPIgQgAyMiBxTKBA8iBCADIyIHFMoEDyIEI\nAMjIgcUygQPIgQgAyMiBxTKBA8iBCADIyIHFMoEDyIEIAMjIgcUygQPIgQgAyMiBxTKBA8iBCADI\nyIHFMoEDyIEIAMjIgcUygQPIgQgAyMiBxTKBA8iBCADIyIHFMoEDyIEIAMjIgcUygQPIgQgAyMiB\nxTKBA8iBCADIyIHFMoEDyIEIAMjIgZwygSzIgQgAyMiBnDKBLMiBCADIyIGcMoEsyIEIAMjIgZwy\nyMiBMgDIyIGcMsjIgTIAyMiBnDLIyIEyAMjIgZwyyMiBMgDIyIGcMsjIgTIAyMiBnDLIyIEyAMjI\ngZwyyMiBMgDIyIGcMsjIgTIAyMiBnDLIyIEyAMjIgZwyyMiBMgDIyIGcMsjIgTIAyMiBnDLIyIEy\nAMjIgZwyyMiBMgDIyIGcMsjIgTIAyMiBnDLIyIEyAMjIgZwyyMiBMgDIyIGcMsjIgTIAyMiBnDLI\nyIEyAMjIgZwyyMiBMgDIyIGcMsjIgTIAyMiBnDLIyIEyAMjIgZwyyMiBMgDIyIGcMoEsyIEIAMjI\ngYkygT/IgQgAyMiBnDKBLMiBCADIyIHFMoEDyIEIAMjIgcUygQPIgQgAyMiBxTKBA8iBCADIyIHF\nMoEDyIEIAMjIgcUygQPIgQgAyMiBxTKBA8iBCADIyIHFMoEDyIEIAMjIgcUygQPIgQgAyMiBxTKB\nA8iBCADIyIHFMoEDyIEIAMjIgcUygQPIgQgAyMiBxTKBA8iBCADIyIHFMoEDyIEIAMjIgcUygQPI\ngQgAyMiBxTKBA8iBCADIyIHFMoEDyIEIAMjIgcUygQPIgQgAyMiBxTKBA8iBCADIyIHFMoEDyIEI\nAMjIgcUygQPIgQgAyMiBxTKBA8iBCADIyIHFMoEDyIEIAMjIgcUygQPIgQgAyMiBxTKBA8iBCADI\nyIHFMoEDyIEIAMjIgcUygQPIgQgAyMiBxTKBA8iBCADIyIHFMoEDyIEIAMjIgcUygQPIgQgAyMiB\nxTKBA8iBCADIyIHFMoEDyIEIAMjIgcUygQPIgQgAyMiBxTKBA8iBCADIyIHFMoEDyIEIAMjIgcUy\ngQPIgQgAyMiBxTKBA8iBCADIyIHFMoEDyIEIAMjIgcUygQPIgQgAyMiBxTKBA8iBCADIyIHFMoED\nyIEIAMjIgcUygQPIgQgAyMiBxTKBA8iBCADIyIHFMoEDyIEIAMjIgcUygQPIgQgAyMiBxTKBA8iB\nCADIyIHFMoEDyIEIAMjIgcUygQPIgQgAyMiBxTKBA8iBCADIyIHFMoEDyIEIAMjIgcUygQPIgQgA\nyMiBxTKBA8iBCADIyIHFMoEDyIEIAMjIgcUygQPIgQgAyMiBxTKBA8iBCADIyIHFMoEDyIEIAMjI\ngcUygQPIgQgAyMiBxTKBA8iBCADIyIHFMoEDyIEIAMjIgcUygQPIgQgAyMiBxTKBA8iBCADIyIHF\nMoEDyIEIAMjIgYkyyIE7MoEDyIEIAMjIgYkyyIE7MoEDyIEIAMjIgYkyyIE7MoEDyIEIAMjIgYky\nyIE7MoEDyIEIAMjIgYkyyIE7MoEDyIEIAMjIgYkyyIE7MoEDyIEIAMjIgYkyyIE7MoEDyIEIAMjI\ngYkyyIE7MoEDyIEIAMjIgYkyyIE7MoEDyIEIAMjIgYkyyIE7MoEDyIEIAMjIgYkyyIE7MoEDyIEI\nAMjIgYkyyIE7MoEDyIEIAMjIgYkyyIE7MoEDyIEIAMjIgYkyyIE7MoEDyIEIAMjIgYkyyIE7MoED\nyIEIAMjIgYkyyIE7MoEDyIEIAMjIgYkyyIE7MoEDyIEIAMjIgYkyyIE7MoEDyIEIAMjIgYkyyIE7\nMoEDyIEIAMjIgYkyyIE7MoEDyIEIAIGNyIE7MsjIgQgAgY3IgToygQPIgQgAgY3IgTsyyMiBkgCB\nA8iBOjKBA8iBkgCBA8iBOjKBA8iBkgCBA8iBOjKBA8iBkgCBA8iBOjKBA8iBkgCBA8iBOjKBA8iB\nkgCBA8iBOjKBA8iBkgCBA8iBOjKBA8iBkgCBA8iBOjKBA8iBkgCBA8iBOjKBA8iBkgCBA8iBOjKB\nA8iBkgCBA8iBOjKBA8iBkgCBA8iBOjKBA8iBkgCBA8iBOjKBA8iBkgCBA8iBOjKBA8iBkgCBA8iB\nOjKBA8iBkgCBA8iBOjKBA8iBkgCBA8iBOjKBA8iBkgCBA8iBOjKBA8iBkgCBA8iBOjKBA8iBkgCB\nA8iBOjKBA8iBkgCBA8iBOjKBA8iBkgCBA8iBOjKBA8iBkgCBA8iBOjKBA8iBkgCBA8iBOjKBA8iB\nkgCBA8iBOjKBA8iBkgCBA8iBOjKBA8iBkgCBA8iBOjKBA8iBkgCBA8iBOjKBA8iBkgCBA8iBOjKB\nA8iBkgCBA8iBOjKBA8iBkgCBA8iBOjKBA8iBkgCBA8iBOjKBA8iBkgCBA8iBOjKBA8iBkgCBA8iB\nOjKBA8iBkgCBA8iBOjKBA8iBkgCBA8iBOjKBA8iBkgCBA8iBOjKBA8iBkgCBA8iBOjKBA8iBkgCB\nA8iBOjKBA8iBkgCBA8iBETKBLMiBkgCBA8iBETKBLMiBkgCBA8iBETKBLMiBkgCBA8iBETLIyIG8\nAIEDyIERMsjIgbwAgQPIgREyyMiBvACBA8iBETLIyIG8AIEDyIERMsjIgbwAgQPIgREyyMiBvACB\nFsiBvACBFsiBvACBFsiB/wCB/wCB/wCB/wCB/wCBHwA=\n"
  }
}
