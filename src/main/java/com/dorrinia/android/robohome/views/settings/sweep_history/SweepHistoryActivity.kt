/*
 * Runs the sweep-history screen: a summary fragment is shown first, a detail fragment replaces it
 * when onDataUpdated is called, and the toolbar's first right button shares a rendered map of the
 * selected task. The activity gets a SweepTaskViewModel, registers itself as that model's listener
 * and gives it the robot found from the device id extra. Callbacks then drive the toolbar title,
 * alert dialogs and fragment changes. The share button is hidden on the summary and shown on the
 * detail page. Back presses and other toolbar actions leave the detail page or close the activity.
 */
package com.dorrinia.android.robohome.views.settings.sweep_history

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import app.alexa.MapShareRenderer
import app.binding.ActivitySweepHistoryBinding
import app.device.DeviceSessionManager
import app.feedback.AppUtils
import app.sweep.PlaybackCallback
import app.sweep.StatusCallback
import app.sweep.SweepHistoryDetailFragment
import app.sweep.SweepHistorySumFragment
import app.sweep.SweepTaskViewModel
import app.ui.TitleBarListener
import app.ui.TitleBarPart
import activity.BaseActivity
import activity.TransientStore
import com.dorrinia.android.common_models.moshi.DeviceTask
import com.dorrinia.android.robohome.views.controls.CenterToolbar
import com.dorrinia.android.robohome.views.share.ShareActivity
import com.tesla.android.vacuum.goog.R
import app.map.DockPose
import java.lang.ref.WeakReference

class SweepHistoryActivity : BaseActivity(), PlaybackCallback,
    TitleBarListener,
    SweepHistorySumFragment.SweepHistorySumFragmentInterface, StatusCallback {
    private lateinit var toolbar: CenterToolbar

    private lateinit var viewModel : SweepTaskViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivitySweepHistoryBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        viewModel = ViewModelProvider(this).get(SweepTaskViewModel::class.java)
        // The listener is held weakly, so the view model's reference does not stop this activity
        // from being garbage-collected.
        viewModel.taskListener = WeakReference(this)
        toolbar = binding.toolbar
        toolbar.setDelegate(this)
        toolbar.setRightImage1Visibility(false)

        // A missing or empty device id leaves robotContainer unset, which is why later code
        // reaches the robot through safe calls.
        intent?.getStringExtra("INTENT.INTENT_DEVICE_ID")?.let {
            if(it.isNotEmpty()) {
                DeviceSessionManager.getInstance().findDeviceRefById(it).let {
                    viewModel.robotContainer = it
                }
            }
        }

        // The summary sits at the bottom of the back stack as "sum". restoreSummaryToolbar never
        // pops it and finishes instead.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, SweepHistorySumFragment())
            .addToBackStack("sum")
            .commit()
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.onCleared()
    }

    override fun onStart() {
        super.onStart()
        // Totals are fetched again each time the screen becomes visible, not only on creation.
        viewModel.fetchSweepTotals()
    }

    override fun onResult(title: String) {
        toolbar.setTitle(title)
    }

    override fun onStop2() {
        showLoginExpiredWarning()
    }

    override fun onPlay() {
        // The trial-expired text is used only when the flag is on and the device has expired.
        // Every other case uses the revoked-access text. With the flag on, robotContainer must
        // hold a device, or the non-null assertion throws.
        val message = if (viewModel.isFlagEnabled()) {
            if (viewModel.robotContainer?.get()?.device!!.hasExpired()) {
                R.string.activity_random_try_warning_trial_expired
            }
            else {
                R.string.warning_device_owner_revoked_access_permission
            }
        }
        else {
            R.string.warning_device_owner_revoked_access_permission
        }

        // The dialog's button handler calls finishDeviceCenter.
        AppUtils.showAlertDialog(
            this@SweepHistoryActivity,
            message
        ) { _: DialogInterface, _: Int ->
            finishDeviceCenter()
        }
    }

    override fun onSeek(seekType: Int) {
        // seekType is passed as the dialog message, so it is used as a string resource id.
        AppUtils.showAlertDialog(
            this@SweepHistoryActivity,
            seekType
        )
    }

    override fun onDataUpdated() {
        // The detail fragment is pushed as "detail" above the summary, so a single pop in
        // restoreSummaryToolbar returns to the summary.
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.fragment_from_right,
                R.anim.fragment_leave_to_right,
                R.anim.fragment_from_right,
                R.anim.fragment_leave_to_right
            )
            .replace(R.id.fragment_container, SweepHistoryDetailFragment())
            .addToBackStack("detail")
            .commit()
        toolbar.setRightImage1Visibility(true)
    }

    override fun onTitleBarAction(element: TitleBarPart) {
        if (element == TitleBarPart.RIGHT_BUTTON_ONE) {
            viewModel.robotContainer?.get()?.device?.deviceId?.let { deviceId ->

                val smartSweepTypeCount: HashMap<Int, Int> = HashMap()
                viewModel.selectedTask?.let { task ->
                    task.task?.taskResult?.smartSweeps?.smartSweepInfos?.let { smartSweepResults ->
                        for (sweepResult in smartSweepResults) {
                            if (sweepResult.number > 0) {
                                smartSweepTypeCount[sweepResult.id.toInt()] = sweepResult.number
                            }
                        }
                    }
                }

                val taskType = viewModel.selectedTask?.task?.task

                // Region, spot and track tasks are not drawn as a full sweep
                val validSweep = taskType != DeviceTask.SWEEP_REGION.rawValue &&
                        taskType != DeviceTask.SWEEP_SPOT.rawValue &&
                        taskType != DeviceTask.SWEEP_TRACK.rawValue

                val dockPose = viewModel.selectedTask?.task?.taskResult?.dockPose?.let {
                    DockPose(it.x, it.y, it.z, it.yaw, it.roll, it.pitch)
                }

                // Edge-sweep tasks are rendered without the path layer.
                val pathLayer = if (viewModel.selectedTask?.task?.task == DeviceTask.EDGE_SWEEP.rawValue) {
                    null
                }
                else {
                    viewModel.pathLayer
                }

                val mapImg = MapShareRenderer.render(this, viewModel.obstacleLayer, pathLayer,
                    dockPose, viewModel.maps, viewModel.regions,
                    viewModel.points, false, smartSweepTypeCount, validSweep)

                // When rendering returns null, no share screen is opened.
                if (mapImg == null) {
                    AppUtils.showAlertDialog(this, R.string.activity_device_warning_unable_to_share)
                } else {
                    // The bitmap goes through TransientStore under "SHARE_BITMAP" rather than as
                    // an intent extra.
                    TransientStore.put("SHARE_BITMAP", mapImg)
                    val intent = Intent(this, ShareActivity::class.java)
                    intent.putExtra("INTENT.INTENT_DEVICE_ID", viewModel.robotContainer?.get()?.device?.deviceId)
                    intent.putExtra("AREA", viewModel.mapId)
                    intent.putExtra("DURATION", viewModel.sweepId)
                    startActivity(intent)
                }
            }
        }
        else {
            // Any toolbar element other than the first right button acts like back.
            restoreSummaryToolbar()
        }
    }

    override fun onBackPressed() {
        // super is not called. restoreSummaryToolbar either pops the detail page or finishes the
        // activity.
        restoreSummaryToolbar()
    }

    private fun restoreSummaryToolbar() {
        // Only when the detail fragment is last in the manager's list is the stack popped and the
        // summary title restored with the share button hidden. Otherwise the activity finishes.
        if (supportFragmentManager.fragments.last() is SweepHistoryDetailFragment) {
            supportFragmentManager.popBackStackImmediate()
            toolbar.setTitle(R.string.fragment_sweep_history_title)
            toolbar.setRightImage1Visibility(false)
        }
        else {
            finish()
        }
    }
}
