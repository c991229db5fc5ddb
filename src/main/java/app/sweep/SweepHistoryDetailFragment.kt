/*
 * Shows one cleaning task from the history list held in an activity-scoped view model: its status,
 * area and duration, the map with dock, virtual walls and regions, an optional smart-sweep layer,
 * and an animated replay of the robot's track. onStart hands the layers to the map view, starts a
 * 50 ms redraw timer and calls showSweep. showSweep clears the old data and starts chained Rx
 * requests whose results are applied on the main thread. The replay is driven by progressIndex,
 * trackColorIndex and playState, which startPlayback, nextTrackChunk, resetPlayback and seekTo
 * share. Every subscription goes into one CompositeDisposable that is cleared when the view is
 * destroyed.
 */
package app.sweep

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.alexa.ErrorMapper
import app.alexa.UnitConverter
import app.alexa.errorHandler
import app.alexa.toRegion
import app.alexa.toVirtualWall
import app.api.ApiErrorCode
import retrofit2.HttpException as ApiException
import app.api.LoginExpiredException
import app.binding.SweepHistoryDetailBinding
import app.sweep.StatusCallback as ISweepHistoryDetailFragmentListener
import app.config.AppConfig
import app.device.TrackPager
import app.feedback.AppUtils
import app.feedback.DateUtils
import app.map.DockPose
import app.map.MapPoint
import app.map.SweepMap
import app.model.RegionModel
import io.reactivex.schedulers.Schedulers
import app.ui.ProgressDialog
import com.dorrinia.android.common_models.moshi.DeviceTask
import com.dorrinia.android.common_models.moshi.DeviceTaskStatus
import com.dorrinia.android.robohome.views.controls.map_view.MapView
import com.dorrinia.android.robohome.views.controls.map_view.RedrawMode
import com.dorrinia.android.robohome.views.settings.sweep_history.SweepHistoryActivity
import com.tesla.android.vacuum.goog.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.DateFormat
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import kotlin.math.floor

/**
 * The fragment is also the progress bar's change listener, so dragging the bar pauses the replay,
 * redraws the track up to the chosen point and then resumes it.
 */
class SweepHistoryDetailFragment : Fragment(), SeekBar.OnSeekBarChangeListener {

    /**
     * Weak reference to the host activity, set in onAttach; lateinit, so reading it before attach
     * throws. It receives the formatted task date, and when it is a SweepHistoryActivity it also
     * shows the login, network and access dialogs.
     */
    private lateinit var listener: WeakReference<ISweepHistoryDetailFragmentListener>

    /**
     * View references taken from the binding in onCreateView; onDestroyView sets all of them
     * except progressBar back to null, so every use goes through ?. and does nothing once the view
     * is gone.
     */
    private var statusText: TextView? = null
    private var statusIcon: ImageView? = null
    private var previousButton: ImageButton? = null
    private var nextButton: ImageButton? = null
    private var playButton: ImageButton? = null
    private var stopButton: ImageButton? = null
    private var pauseButton: ImageButton? = null
    private var areaText: TextView? = null
    private var durationText: TextView? = null
    private var mapView: MapView? = null
    private var progressBar: SeekBar? = null
    /**
     * Shared with the activity, because onAttach obtains it from
     * ViewModelProvider(requireActivity()). It holds the task list, the selected task, the
     * obstacle and path layers and the decoded track points.
     */
    private var viewModel: SweepTaskViewModel? = null
    /**
     * A new dialog is built on each showSweep call, and the previous one is dismissed first, so
     * this field refers only to the latest.
     */
    private var loadingDialog: ProgressDialog? = null

    /**
     * Raised before each redraw of the track and passed to both trackPager.update and
     * mapView.setSmartSweepIndex, so the two always receive values from the same counter.
     */
    private var trackColorIndex = 0
    /**
     * The running replay timer. It is disposed on pause, on reset and when another task is shown.
     */
    private var playbackSubscription: Disposable? = null
    /**
     * Kept apart from the composite so that onStop can remove, and thereby dispose, only the
     * redraw timer.
     */
    private var redrawSubscription: Disposable? = null
    private val disposables = CompositeDisposable()
    private val trackPager = TrackPager()

    /**
     * Count of track points already drawn in the current replay, from 0 to points.size. Zero means
     * the replay has not started, and startPlayback then clears the pager first.
     */
    private var progressIndex = 0L

    /**
     * Starts as Playing. Paused and Stopped make startPlayback update the buttons and return
     * without starting the timer.
     */
    private var playState: PlaybackState = PlaybackState.Playing

    /**
     * Set again on every resume, so only the first map loaded after a resume changes the zoom.
     */
    private var shouldCenterMap = true

    /**
     * Fails fast with a clearer message when the host activity does not implement the callback
     * interface, instead of leaving a bare cast error.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            listener = WeakReference(requireActivity() as ISweepHistoryDetailFragmentListener)
        } catch (e: ClassCastException) {
            throw ClassCastException("${requireActivity()} must implement ISweepHistoryDetailFragmentListener.")
        }

        // Activity-scoped view model, so the selected task and the layers are shared with the rest
        // of the history screen.
        viewModel = ViewModelProvider(requireActivity()).get(SweepTaskViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without attaching to the container; the fragment manager adds the returned root
        // itself.
        val binding = SweepHistoryDetailBinding.inflate(inflater, container, false)
        statusText = binding.statusText
        statusIcon = binding.statusIcon
        previousButton = binding.previousButton
        nextButton = binding.nextButton
        playButton = binding.playButton
        stopButton = binding.stopButton
        pauseButton = binding.pauseButton
        areaText = binding.areaText
        durationText = binding.durationText
        mapView = binding.mapView
        progressBar = binding.progressBar

        // INVISIBLE keeps the header's space in the layout, so the rest of the screen does not
        // shift in the light theme.
        if (AppConfig.instance.isLightTheme) {
            binding.headerView.visibility = View.INVISIBLE
            binding.root.setBackgroundColor(Color.WHITE)
        }

        // Each button forwards to a small private method, and those methods are the only places
        // the replay state is changed from the UI.
        previousButton?.setOnClickListener { this.onPreviousClicked(it) }
        nextButton?.setOnClickListener { this.onNextClicked(it) }
        playButton?.setOnClickListener { this.onPlayClicked(it) }
        stopButton?.setOnClickListener { this.onStopClicked(it) }
        pauseButton?.setOnClickListener { this.onPauseClicked(it) }
        // Drag callbacks arrive at onStartTrackingTouch, onProgressChanged and onStopTrackingTouch
        // below.
        progressBar?.setOnSeekBarChangeListener(this)
        // Area values written later by the detail request are shown next to this unit label.
        binding.unitLabel.text = UnitConverter.getAreaUnitLabel(requireContext())
        return binding.root
    }

    /**
     * clear() disposes every pending request, the replay and the redraw timer, so no callback can
     * reach views released below. Unlike dispose(), it leaves the composite usable, so a new view
     * can add subscriptions again in onStart.
     */
    override fun onDestroyView() {
        disposables.clear()

        statusText = null
        statusIcon = null
        previousButton = null
        nextButton = null
        playButton = null
        stopButton = null
        pauseButton = null
        areaText = null
        durationText = null
        mapView = null
        super.onDestroyView()
    }

    /**
     * A resumed screen is zoomed to fit once more on its next map load.
     */
    override fun onResume() {
        super.onResume()
        shouldCenterMap = true
    }

    /**
     * onStart runs again after each stop, so the layers are reattached, the redraw timer restarted
     * and the task reloaded on every return to the screen.
     */
    override fun onStart() {
        super.onStart()

        // The obstacle layer, the path layer and the track pager are passed as weak references;
        // the second argument is left null.
        mapView?.initLayers(
            WeakReference(viewModel!!.obstacleLayer),
            null,
            WeakReference(viewModel!!.pathLayer),
            WeakReference(trackPager)
        )

        // The map view is redrawn every 50 ms, about 20 frames per second, on the main thread
        // until onStop disposes it.
        val timer =
            Observable.interval(50, TimeUnit.MILLISECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
        // errorHandler receives any error from the timer, and each tick asks the map view to
        // advance its animation.
        val timerDisposable = timer.subscribeBy(errorHandler,
            onNext = {
                mapView?.updateAnimation()
            })
        disposables.add(timerDisposable)
        // Kept so that onStop can dispose exactly this timer.
        redrawSubscription = timerDisposable

        // When the view model is null the block returns at once and the mop-forbidden settings
        // stay as they were. Otherwise the water-box mode result both enables the feature and
        // shows the mop-forbidden areas.
        val fragmentSelectionViewModel = viewModel
        run {
            val showMopForbidden = fragmentSelectionViewModel?.isWaterBoxMode() ?: return@run
            mapView?.setMopForbiddenFeatureSupport(showMopForbidden)
            mapView?.setShowMopForbidden(showMopForbidden)
        }
        // Reloads the selected task each time the fragment becomes visible.
        showSweep()
    }

    /**
     * CompositeDisposable.remove also disposes the timer. Pending requests and the replay keep
     * running until the view is destroyed or onPause resets the replay.
     */
    override fun onStop() {
        redrawSubscription?.let { disposables.remove(it) }
        redrawSubscription = null
        super.onStop()
    }

    /**
     * Leaving the screen stops the replay and draws the whole track, so it is shown complete on
     * return.
     */
    override fun onPause() {
        super.onPause()
        resetPlayback()
    }

    /**
     * The clicked view is not used.
     */
    private fun onPreviousClicked(view: View) {
        playPrevious()
    }

    /**
     * Returns when no task is selected or the first one already is. Otherwise the replay is reset
     * first, which disposes its timer and sets progressIndex to 0, before the selection moves back
     * and showSweep reloads. If the task list is empty the selection becomes null and showSweep
     * shows the no-data alert.
     */
    private fun playPrevious() {
        val index = viewModel?.taskIndex ?: return
        if (index <= 0) { return }
        resetPlayback()
        val newIndex = index - 1
        viewModel?.selectedTask = viewModel?.tasksSubject?.value?.get(newIndex)
        showSweep()
    }

    /**
     * The clicked view is not used.
     */
    private fun onNextClicked(view: View) {
        playNext()
    }

    /**
     * Returns when the last task is already shown. For example, with 5 tasks an index of 4 stops
     * here; with an empty list the bound is -1, so every index returns.
     */
    private fun playNext() {
        val index = viewModel?.taskIndex ?: return
        val history = viewModel?.tasksSubject?.value ?: return
        if (index >= history.size - 1) { return }
        resetPlayback()
        val taskModel = history[index + 1]
        viewModel?.selectedTask = taskModel
        showSweep()
    }

    /**
     * The clicked view is not used.
     */
    private fun onPlayClicked(view: View) {
        playSweep()
    }

    /**
     * Setting Playing before startPlayback is what lets it pass the state check and start the
     * timer.
     */
    private fun playSweep() {
        playState = PlaybackState.Playing
        startPlayback()
    }

    /**
     * The clicked view is not used.
     */
    private fun onStopClicked(view: View) {
        stopSweep()
    }

    /**
     * Stop is the same as a full reset: the whole track is drawn and the next play starts from the
     * first point.
     */
    private fun stopSweep() {
        resetPlayback()
    }

    /**
     * The clicked view is not used.
     */
    private fun onPauseClicked(view: View) {
        pauseSweep()
    }

    /**
     * The state has to be Paused before pauseAnimation, because that state is what makes it swap
     * the buttons.
     */
    private fun pauseSweep() {
        playState = PlaybackState.Paused
        pauseAnimation()
    }

    /**
     * Always disposes the replay timer but swaps the buttons only in the Paused state. When a
     * seek-bar drag calls it during play, the buttons and playState stay as they were, so
     * onStopTrackingTouch resumes the replay.
     */
    private fun pauseAnimation() {
        if (playState == PlaybackState.Paused) {
            playButton?.visibility = View.VISIBLE
            pauseButton?.visibility = View.GONE
            stopButton?.isEnabled = true
        }

        playbackSubscription?.dispose()
    }

    // Center of the occupied cells of the map, in map coordinates
    private fun computeMapBounds(sweepMap: SweepMap): MapPoint {
        val width = sweepMap.size.x
        if (width == 0) {
            return MapPoint(0f, 0f)
        }
        var maxX = -1
        var minX = -1
        var maxY = -1
        var minY = -1
        var found = false
        var x = 0
        var y = 0
        for (index in sweepMap.data.indices) {
            if (sweepMap.data[index].toInt() != 0) {
                if (minX == -1) {
                    maxX = x
                    minX = maxX
                } else if (x < minX) {
                    minX = x
                }
                if (minY == -1) {
                    maxY = y
                    minY = maxY
                } else {
                    maxY = y
                }
                found = true
            } else if (found && maxX < x) {
                maxX = x
            }
            x++
            if ((index + 1) % width == 0) {
                y++
                x = 0
            }
        }
        val half = 2f
        // Halves the sum of the limits, scales it by the cell resolution and adds the origin. For
        // example, occupied rows 2 to 4, a resolution of 0.05 and an origin of -10 give (4 + 2) *
        // 0.05 / 2 - 10 = -9.85. With no occupied cell both limits stay -1, so the result is
        // origin minus one resolution step.
        val centerX = (maxX + minX) * sweepMap.resolution.x / half + sweepMap.origin.x
        val centerY = (maxY + minY) * sweepMap.resolution.y / half + sweepMap.origin.y
        return MapPoint(centerX, centerY)
    }

    /**
     * Clears all per-task state and starts the loads for the selected task. The detail request and
     * the map request run independently, and the smart-sweep request starts only after the map has
     * loaded. Both the replay and the network callbacks are tied to the composite that
     * onDestroyView clears.
     */
    private fun showSweep() {
        loadingDialog?.dismiss()
        val dlg = ProgressDialog.Builder(requireContext()).create()
        loadingDialog = dlg

        // Hides the arrows at the ends of the list: with 3 tasks, index 0 hides Previous and index
        // 2 hides Next. With no index or no list, both are hidden.
        val index = viewModel?.taskIndex
        val count = viewModel?.tasksSubject?.value?.size
        if (index == null || count == null) {
            nextButton?.visibility = View.INVISIBLE
            previousButton?.visibility = View.INVISIBLE
        } else {
            nextButton?.visibility = if (index == count - 1) View.INVISIBLE else View.VISIBLE
            previousButton?.visibility = if (index == 0) View.INVISIBLE else View.VISIBLE
        }

        // Stops any replay of the previous task before its layers are cleared.
        playbackSubscription?.dispose()

        mapView?.setDockVisible(true)
        mapView?.setReferenceVisible(false)
        mapView?.setShowSweepingRegion(false)
        mapView?.resetAll(true)

        // Setting points to null makes startPlayback, resetPlayback and seekTo do nothing until
        // the new track is decoded.
        viewModel?.obstacleLayer?.clear()
        viewModel?.pathLayer?.clear()
        trackPager.clear()
        viewModel?.points = null

        val selectedTask = viewModel?.selectedTask
        // With nothing selected, the dialog is dismissed and an alert is shown instead of any
        // request.
        if (selectedTask == null) {
            dlg.dismiss()
            AppUtils.showAlertDialog(
                requireContext(),
                R.string.fragment_sweep_history_warning_no_sweep_history_data
            )
            return
        }

        // The creation time is formatted with short date and time styles and sent to the activity;
        // a null result sends nothing.
        val dateText = DateUtils.formatDateTime(
            selectedTask.task.created,
            DateFormat.SHORT,
            DateFormat.SHORT
        )
        if (dateText != null) {
            listener.get()?.onResult(dateText)
        }

        // Statuses other than these three leave the icon and text as they were for the previous
        // task.
        when (selectedTask.task.status) {
            DeviceTaskStatus.FINISHED -> {
                statusIcon?.setImageResource(R.mipmap.fragment_sweep_history_item_sweep_state_done)
                statusText?.text =
                    getString(R.string.fragment_sweep_history_text_task_status_finished)
            }
            DeviceTaskStatus.STOPPED -> {
                statusIcon?.setImageResource(R.mipmap.fragment_sweep_history_item_sweep_state_stopped)
                statusText?.text =
                    getString(R.string.fragment_sweep_history_text_task_status_stopped)
            }
            DeviceTaskStatus.RUNNING -> {
                statusIcon?.setImageResource(R.mipmap.fragment_sweep_history_item_sweep_state_running)
                statusText?.text =
                    getString(R.string.fragment_sweep_history_text_task_status_running)
            }
            else -> {}
        }

        // The area is rounded up before unit conversion: 12.3 becomes 13. The duration is divided
        // by 60 and 1000 and rounded down, so 150000 gives 2.
        viewModel?.fetchSweepDetail(selectedTask.task.taskId)
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.let { single ->
                disposables.add(
                    single.subscribeBy(
                        { throwable ->
                            if (throwable is ApiException) {
                                // Groups the API error codes: the three server codes show a server
                                // alert, the three login codes ask the activity to warn about an
                                // expired login, FORBIDDEN shows an access alert, and any other
                                // code shows a network error.
                                when (ErrorMapper.toApiError(throwable)?.code) {
                                    ApiErrorCode.SERVER_INTERNAL_ERROR,
                                    ApiErrorCode.SERVER_NOT_IMPLEMENTED,
                                    ApiErrorCode.SERVER_BAD_GETAWAY -> {
                                        AppUtils.showAlertDialog(
                                            requireContext(),
                                            R.string.warning_server_error
                                        )
                                    }
                                    // These calls reach the activity only when the listener is a
                                    // SweepHistoryActivity; otherwise nothing is shown.
                                    ApiErrorCode.INVALID_USER_ID,
                                    ApiErrorCode.INVALID_REFRESH_TOKEN,
                                    ApiErrorCode.NO_LOGIN_INFO -> {
                                        (listener.get() as? SweepHistoryActivity)?.showLoginExpiredWarning()
                                    }
                                    // When isFlagEnabled is true, the message depends on whether
                                    // the robot's device has expired; otherwise it is always the
                                    // revoked-access text. Confirming the dialog asks the activity
                                    // to finishDeviceCenter.
                                    ApiErrorCode.FORBIDDEN -> {
                                        val resId =
                                            if (viewModel!!.isFlagEnabled()) {
                                                val connector = viewModel!!.robotContainer?.get()
                                                if (connector!!.device!!.hasExpired()) {
                                                    R.string.activity_random_try_warning_trial_expired
                                                } else {
                                                    R.string.warning_device_owner_revoked_access_permission
                                                }
                                            } else {
                                                R.string.warning_device_owner_revoked_access_permission
                                            }
                                        AppUtils.showAlertDialog(
                                            requireContext(),
                                            resId
                                        ) { dialog, which ->
                                            (listener.get() as? SweepHistoryActivity)?.finishDeviceCenter()
                                        }
                                    }
                                    else -> (listener.get() as? SweepHistoryActivity)?.showNetworkError()
                                }
                            } else if (throwable is SocketTimeoutException) {
                                (listener.get() as? SweepHistoryActivity)?.showNetworkTimeout()
                            } else if (throwable is UnknownHostException) {
                                (listener.get() as? SweepHistoryActivity)?.showNetworkError()
                            } else if (throwable is LoginExpiredException) {
                                (listener.get() as? SweepHistoryActivity)?.showLoginExpiredWarning()
                            } else if (throwable is ConnectException) {
                                // A refused connection shows the network-timeout alert, while an
                                // unknown host goes to the activity's network error.
                                AppUtils.showAlertDialog(
                                    requireContext(),
                                    R.string.warning_network_timeout
                                )
                            } else {
                                AppUtils.showAlertDialog(
                                    requireContext(),
                                    R.string.warning_internal_error
                                )
                            }
                        },
                        onSuccess = { sweepDetailMoshi ->
                            val area = ceil(sweepDetailMoshi.area).toInt()
                            areaText?.text = UnitConverter.convertArea(area).toString()
                            val duration =
                                floor(sweepDetailMoshi.duration / 60f / 1000f).toInt()
                            durationText?.text = duration.toString()
                        }
                    )
                )
            }

        // loadTask's value is replaced with the selected task, so that step only orders the calls:
        // the track binary is fetched after loadTask succeeds. An error from either step reaches
        // the single handler below, which dismisses the dialog first.
        viewModel?.loadTask(selectedTask)
              ?.map { selectedTask }
              ?.flatMap { loadTrackDetails(it) }
              ?.observeOn(AndroidSchedulers.mainThread())
              ?.let { single ->
                  disposables.add(
                      single.subscribeBy(
                          { throwable ->
                              dlg.dismiss()
                              // Same mapping as the detail request: server codes, login codes,
                              // FORBIDDEN, then network error for other codes, followed by the
                              // checks on the exception type.
                              if (throwable is ApiException) {
                                  when (ErrorMapper.toApiError(throwable)?.code) {
                                      ApiErrorCode.SERVER_INTERNAL_ERROR,
                                      ApiErrorCode.SERVER_NOT_IMPLEMENTED,
                                      ApiErrorCode.SERVER_BAD_GETAWAY -> {
                                          AppUtils.showAlertDialog(
                                              requireContext(),
                                              R.string.warning_server_error
                                          )
                                      }
                                      ApiErrorCode.INVALID_USER_ID,
                                      ApiErrorCode.INVALID_REFRESH_TOKEN,
                                      ApiErrorCode.NO_LOGIN_INFO -> {
                                          (listener.get() as? SweepHistoryActivity)?.showLoginExpiredWarning()
                                      }
                                      // When isFlagEnabled is true, an expired device shows the
                                      // trial-expired text and any other device shows the
                                      // revoked-access text; confirming asks the activity to
                                      // finishDeviceCenter.
                                      ApiErrorCode.FORBIDDEN -> {
                                          val resId =
                                              if (viewModel!!.isFlagEnabled()) {
                                                  val connector = viewModel!!.robotContainer?.get()
                                                  if (connector!!.device!!.hasExpired()) {
                                                      R.string.activity_random_try_warning_trial_expired
                                                  } else {
                                                      R.string.warning_device_owner_revoked_access_permission
                                                  }
                                              } else {
                                                  R.string.warning_device_owner_revoked_access_permission
                                              }
                                          AppUtils.showAlertDialog(
                                              requireContext(),
                                              resId
                                          ) { dialog, which ->
                                              (listener.get() as? SweepHistoryActivity)?.finishDeviceCenter()
                                          }
                                      }
                                      else -> (listener.get() as? SweepHistoryActivity)?.showNetworkError()
                                  }
                              } else if (throwable is SocketTimeoutException) {
                                  (listener.get() as? SweepHistoryActivity)?.showNetworkTimeout()
                              } else if (throwable is UnknownHostException) {
                                  (listener.get() as? SweepHistoryActivity)?.showNetworkError()
                              } else if (throwable is LoginExpiredException) {
                                  (listener.get() as? SweepHistoryActivity)?.showLoginExpiredWarning()
                              } else if (throwable is ConnectException) {
                                  // A refused connection shows the timeout alert here too.
                                  AppUtils.showAlertDialog(
                                      requireContext(),
                                      R.string.warning_network_timeout
                                  )
                              } else {
                                  // Any other throwable shows the generic internal-error alert.
                                  AppUtils.showAlertDialog(
                                      requireContext(),
                                      R.string.warning_internal_error
                                  )
                              }
                          },
                          onSuccess = { sweepMap ->
                              viewModel?.obstacleLayer?.update(sweepMap)
                              val mapBounds = viewModel!!.obstacleLayer.bounds
                              mapView?.showScrollArea(mapBounds)

                              if (shouldCenterMap) {
                                  // The view size is converted to density-independent units and
                                  // rounded by adding 0.5.
                                  val density = resources.displayMetrics.density
                                  val width = mapView!!.width / density + 0.5f
                                  val height = mapView!!.height / density + 0.5f
                                  // The zoom changes only when the map view has been measured and
                                  // the map's logical size is more than half the view on some
                                  // axis. The scale then fits the map in the view less a 12-pixel
                                  // margin. For example, a 1080 × 1500 view and a 2000 × 1000 map
                                  // give min(1068 / 2000, 1488 / 1000) = 0.534.
                                  var rect = viewModel!!.obstacleLayer.toLogicalRect(mapBounds)
                                  if (mapView!!.width != 0 && rect.width() > width / 2 ||
                                      mapView!!.height != 0 && rect.height() > height / 2
                                  ) {
                                      val value = Math.min(
                                          (mapView!!.width - 12) / rect.width().toFloat(),
                                          (mapView!!.height - 12) / rect.height().toFloat()
                                      )
                                      mapView!!.setScale(value, true)
                                  }
                                  // Cleared whether or not the scale changed, so later loads keep
                                  // the user's zoom until the next resume.
                                  shouldCenterMap = false
                              }

                              val mapBounds2 = computeMapBounds(sweepMap)
                              mapView?.setCenter(mapBounds2, false)

                              val result = selectedTask.task.decodeTaskResult()
                              if (result != null) {
                                  // show dock
                                  result.dockPose?.let { dockPoseMoshi ->
                                      mapView?.setDockVisible(false)
                                      // The decoded position and yaw are passed; the other three
                                      // arguments are 0f. Once a stored pose exists, the default
                                      // dock marker is hidden.
                                      val dock = DockPose(
                                          dockPoseMoshi.x,
                                          dockPoseMoshi.y,
                                          0f,
                                          dockPoseMoshi.yaw,
                                          0f,
                                          0f
                                      )
                                      mapView?.setDockPose(dock)
                                  }

                                  // show virtual walls
                                  result.exploreMap.virtualWalls?.let { virtualWallMoshis ->
                                      val lines = virtualWallMoshis.map { it.toVirtualWall() }
                                          .let { ArrayList(it) }

                                      // Walls are kept in the view model as well as drawn.
                                      viewModel?.maps = lines
                                      mapView?.setVirtualWalls(lines)
                                  }

                                  // show regions
                                  val regions = arrayListOf<RegionModel>()
                                  // Forbidden regions and planned sweep regions go into one list;
                                  // the map draws them all as pending regions and the view model
                                  // keeps the list.
                                  result.exploreMap.forbiddenRegions?.let { forbiddenRegionMoshis ->
                                      val results =
                                          forbiddenRegionMoshis.map { it.toRegion() }
                                              .toMutableList()
                                      regions.addAll(results)
                                  }

                                  val sweepRegions = result.exploreMap.sweepRegions
                                      ?.map { it.toRegion() }?.toMutableList()
                                  sweepRegions?.let { regions.addAll(it) }

                                  viewModel?.regions = regions

                                  // show pending regions
                                  mapView?.setPendingRegions(regions)

                                  // A swept entry matches a planned sweep region with the same id.
                                  // Entries with a null identity match nothing, and forbidden
                                  // regions are never matched. Only when at least one region
                                  // matches does the map switch to showing swept regions.
                                  result.sweptRegions?.let { sweptRegionMoshis ->
                                      val sweptRegions = mutableListOf<RegionModel>()

                                      if (sweepRegions != null) {
                                          sweptRegionMoshis.forEach { sweptRegionMoshi ->
                                              sweptRegions.addAll(
                                                  sweepRegions.filter {
                                                      sweptRegionMoshi.identity != null &&
                                                          it.id == sweptRegionMoshi.identity
                                                  }
                                              )
                                          }
                                      }

                                      if (sweptRegions.isNotEmpty()) {
                                          mapView?.setShowSweepingRegion(true)
                                          mapView?.setPendingRegionList(sweptRegions)
                                      }
                                  }

                                  // show track
                                  result.robotrack?.tracks?.let { track ->
                                      val points = mutableListOf<MapPoint>()
                                      // Each coordinate array supplies x from index 0 and y from
                                      // index 1. The points are stored in the view model and
                                      // replayed from the start with playState set to Playing.
                                      track.forEach { coordinates ->
                                          val mapPoint =
                                              MapPoint(coordinates[0].toFloat(), coordinates[1].toFloat())
                                          points.add(mapPoint)
                                      }
                                      viewModel?.points = ArrayList(points)
                                      trackColorIndex += 1
                                      playState = PlaybackState.Playing
                                      startPlayback()
                                  }
                              }

                              val sweepColorPriorities = HashMap<Int, Int>()
                              viewModel?.selectedTask?.task?.taskResult?.smartSweeps?.smartSweepInfos?.forEach { smartSweepInfoMoshi ->
                                  if (smartSweepInfoMoshi.number > 0) {
                                      sweepColorPriorities[smartSweepInfoMoshi.id.toInt()] =
                                          smartSweepInfoMoshi.number
                                  }
                              }

                              val mapPriorities = HashMap<Int, Int>()
                              viewModel?.selectedTask?.task?.taskResult?.smartSweeps?.smartSweepInfos?.forEach { smartSweepInfoMoshi ->
                                  if (smartSweepInfoMoshi.number == 0) {
                                      mapPriorities[smartSweepInfoMoshi.id.toInt()] =
                                          smartSweepInfoMoshi.number
                                  }
                              }

                              val taskResult = selectedTask.task.decodeTaskResult()
                              if (selectedTask.task.task != DeviceTask.SWEEP_REGION.rawValue
                                  && selectedTask.task.task != DeviceTask.SWEEP_SPOT.rawValue
                                  && selectedTask.task.task != DeviceTask.SWEEP_TRACK.rawValue
                                  && selectedTask.task.task != DeviceTask.EDGE_SWEEP.rawValue
                              ) {
                                  // Region, spot, track and edge tasks skip the smart-sweep layer.
                                  // The layer is loaded only when the decoded result names a map
                                  // id.
                                  if (taskResult?.smartSweeps?.dyingMapMoshi?.mapId != null) {
                                      viewModel?.loadSmartSweepBinary(selectedTask)
                                          ?.observeOn(AndroidSchedulers.mainThread())
                                          ?.let { single ->
                                              disposables.add(
                                                  single.subscribeBy(
                                                      { error ->
                                                          dlg.dismiss()
                                                          // Uses the same error grouping as the other
                                                          // requests. A NullPointerException is passed over
                                                          // without any message.
                                                          when (error) {
                                                              is ApiException -> {
                                                                  when (ErrorMapper.toApiError(
                                                                      error
                                                                  )?.code) {
                                                                      ApiErrorCode.SERVER_INTERNAL_ERROR,
                                                                      ApiErrorCode.SERVER_NOT_IMPLEMENTED,
                                                                      ApiErrorCode.SERVER_BAD_GETAWAY -> {
                                                                          AppUtils.showAlertDialog(
                                                                              requireContext(),
                                                                              R.string.warning_server_error
                                                                          )
                                                                      }
                                                                      ApiErrorCode.INVALID_USER_ID,
                                                                      ApiErrorCode.INVALID_REFRESH_TOKEN,
                                                                      ApiErrorCode.NO_LOGIN_INFO -> {
                                                                          (listener.get() as? SweepHistoryActivity)
                                                                              ?.showLoginExpiredWarning()
                                                                      }
                                                                      // Picks the trial-expired or revoked-access text in
                                                                      // the same way as the other handlers; confirming
                                                                      // asks the activity to finishDeviceCenter.
                                                                      ApiErrorCode.FORBIDDEN -> {
                                                                          val resId =
                                                                              if (viewModel!!.isFlagEnabled()) {
                                                                                  val connector =
                                                                                      viewModel!!.robotContainer?.get()
                                                                                  if (connector!!.device!!.hasExpired()) {
                                                                                      R.string.activity_random_try_warning_trial_expired
                                                                                  } else {
                                                                                      R.string.warning_device_owner_revoked_access_permission
                                                                                  }
                                                                              } else {
                                                                                  R.string.warning_device_owner_revoked_access_permission
                                                                              }
                                                                          AppUtils.showAlertDialog(
                                                                              requireContext(),
                                                                              resId
                                                                          ) { dialog, which ->
                                                                              (listener.get() as? SweepHistoryActivity)?.finishDeviceCenter()
                                                                          }
                                                                      }
                                                                      else -> {
                                                                          (listener.get() as? SweepHistoryActivity)
                                                                              ?.showNetworkError()
                                                                      }
                                                                  }
                                                              }
                                                              is SocketTimeoutException -> {
                                                                  (listener.get() as? SweepHistoryActivity)
                                                                      ?.showNetworkTimeout()
                                                              }
                                                              is UnknownHostException -> {
                                                                  (listener.get() as? SweepHistoryActivity)?.showNetworkError()
                                                              }
                                                              is LoginExpiredException -> {
                                                                  (listener.get() as? SweepHistoryActivity)
                                                                      ?.showLoginExpiredWarning()
                                                              }
                                                              is NullPointerException -> {

                                                              }
                                                              is ConnectException -> {
                                                                  AppUtils.showAlertDialog(
                                                                      requireContext(),
                                                                      R.string.warning_network_timeout
                                                                  )
                                                              }
                                                              else -> {
                                                                  // Any other throwable shows the generic
                                                                  // internal-error alert.
                                                                  AppUtils.showAlertDialog(
                                                                      requireContext(),
                                                                      R.string.warning_internal_error
                                                                  )
                                                              }
                                                          }
                                                      },
                                                      onSuccess = { dyeingMap ->
                                                          mapView?.showAllLayers()
                                                          viewModel?.pathLayer?.update(dyeingMap)
                                                          val sweepBounds =
                                                              viewModel!!.pathLayer.bounds
                                                          mapView?.showSmartArea(
                                                              sweepBounds,
                                                              RedrawMode.Normal
                                                          )
                                                          if (viewModel!!.isRobotReady()) {
                                                              // Priorities are applied only when the robot is
                                                              // ready. The positive counts win: {3 → 2, 5 → 1} is
                                                              // used as is, and only without any positive count
                                                              // are the zero-count ids used.
                                                              if (sweepColorPriorities.size > 0) {
                                                                  mapView?.setSmartAreaPriorities(
                                                                      sweepColorPriorities
                                                                  )
                                                              } else {
                                                                  mapView?.setSmartAreaPriorities(
                                                                      mapPriorities
                                                                  )
                                                              }
                                                          }

                                                          dlg.dismiss()
                                                      }
                                                  )
                                              )
                                          }
                                  }
                                  // This dismissal runs as soon as the smart-sweep request is
                                  // subscribed and does not wait for its result.
                                  dlg.dismiss()
                              } else {
                                  dlg.dismiss()
                              }
                          }
                      )
                  )
              }
    }

    /**
     * Returns the view model's track-binary request; the value it emits is the map passed to the
     * map callback in showSweep.
     */
    private fun loadTrackDetails(selectedTask: TaskResultWrapper) =
        viewModel!!.loadTaskBinary(selectedTask)

    /**
     * Returns when there is no track. The bar's maximum equals the number of points, so progress
     * counts drawn points.
     */
    private fun startPlayback() {
        val points = viewModel?.points
        if (points == null || points.isEmpty()) { return }

        progressBar?.max = points.size
        mapView?.setReferenceVisible(true)

        // A replay starting from the first point begins on an empty pager with a new color index.
        // A resumed replay keeps what is already drawn.
        if (progressIndex == 0L) {
            trackPager.clear()
            trackColorIndex += 1
        }

        // Only Playing goes on to start the timer; Paused and Stopped just set the buttons and
        // return.
        when (playState) {
            PlaybackState.Playing -> {
                playButton?.visibility = View.GONE
                pauseButton?.visibility = View.VISIBLE
                stopButton?.isEnabled = true
            }
            PlaybackState.Paused -> {
                playButton?.visibility = View.VISIBLE
                pauseButton?.visibility = View.GONE
                return
            }
            PlaybackState.Stopped -> {
                playButton?.visibility = View.VISIBLE
                pauseButton?.visibility = View.GONE
                stopButton?.isEnabled = true
                return
            }
        }

        // Each 50 ms tick draws one more point, so 200 points take about 10 seconds. takeWhile
        // checks progressIndex before nextTrackChunk raises it; the tick count itself is ignored,
        // so a resumed replay carries on from progressIndex. When the track ends, completion
        // resets the replay and the whole track is drawn.
        val scheduler = Schedulers.computation()
        val playback =
            Observable.interval(50, TimeUnit.MILLISECONDS, scheduler)
            .observeOn(AndroidSchedulers.mainThread())
            .takeWhile { hasMoreTracks(points, it) }
            .map { nextTrackChunk(points, it) }
        val subscription = playback.subscribeBy(
            errorHandler,
            onComplete = { resetPlayback() },
            onNext = {
                mapView?.setSmartSweepIndex(trackColorIndex)
                progressBar?.progress = progressIndex.toInt()
            }
        )
        disposables.add(subscription)
        playbackSubscription = subscription
    }

    /**
     * Takes the previous point and the current one so each tick draws a connected segment. For
     * example, progressIndex 5 gives points 4 and 5, while 0 gives only point 0. takeWhile keeps
     * progressIndex below the list size, so the end index is in range.
     */
    private fun nextTrackChunk(mapPoints: MutableList<MapPoint>, index: Long): MutableList<MapPoint> {
        val startIndex = if (progressIndex == 0L) 0 else (progressIndex.toInt() - 1)
        val subPoints = mapPoints.subList(startIndex, progressIndex.toInt() + 1)
        trackPager.update(subPoints, startIndex, trackColorIndex)
        progressIndex++
        return subPoints
    }

    /**
     * The tick value is not used; progressIndex alone decides when the replay ends.
     */
    private fun hasMoreTracks(mapPoints: MutableList<MapPoint>, index: Long): Boolean {
        return (progressIndex < mapPoints.size)
    }

    /**
     * The state becomes Stopped even when there is no track. With a track, the whole path is drawn
     * in one update and the bar shows full.
     */
    private fun resetPlayback() {
        playState = PlaybackState.Stopped

        val mapPoints = viewModel?.points
        if (mapPoints == null || mapPoints.isEmpty()) { return }

        playButton?.visibility = View.VISIBLE
        pauseButton?.visibility = View.GONE
        stopButton?.isEnabled = false
        mapView?.setReferenceVisible(false)

        playbackSubscription?.dispose()
        // The counter goes up twice: from 4, the pager receives 5 through the post-increment and
        // the map receives 6.
        trackColorIndex += 1

        trackPager.clear()
        trackPager.update(mapPoints, 0, trackColorIndex++)
        mapView?.setSmartSweepIndex(trackColorIndex)
        progressBar?.progress = mapPoints.size
        // Zero makes the next startPlayback clear the pager and draw from the first point.
        progressIndex = 0
    }

    /**
     * Draws the first `progress` points at once; 0 draws nothing. The index is then set so the
     * next tick redraws the last drawn point and continues. For example, progress 10 draws points
     * 0 to 9 and sets progressIndex to 9, so the next tick draws points 8 and 9.
     */
    private fun seekTo(progress: Int) {
        val mapPoints = viewModel?.points
        if (mapPoints == null || mapPoints.isEmpty()) { return }

        trackColorIndex++
        var subPoints = mapPoints.subList(0, progress)
        trackPager.update(subPoints, 0, trackColorIndex)
        mapView?.setSmartSweepIndex(trackColorIndex)

        progressIndex = (progress - 1L).coerceAtLeast(0L)
    }

    /**
     * Only drags by the user seek. Progress set by the replay or by a reset is ignored, so those
     * updates do not redraw the track again.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            seekTo(progress)
        }
    }

    /**
     * Stops the timer without changing playState, so releasing the bar can resume the replay.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        pauseAnimation()
    }

    /**
     * Resumes from the position set by seekTo when the state is still Playing; Paused and Stopped
     * leave the timer off.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        startPlayback()
    }
}
