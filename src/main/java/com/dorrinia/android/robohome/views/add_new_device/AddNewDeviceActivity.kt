/*
 * Runs the add-device flow as a sequence of full-screen fragments inside one container, while a
 * DeviceBinder view model does the work and reports back through the listener interfaces this
 * activity implements. onCreate blurs an optional background bitmap, shows the Bluetooth and GPS
 * tip page and requests runtime permissions: Bluetooth scan, connect and fine location on Android
 * 12 and above, or fine location alone below that. Most callbacks just swap in the next page
 * through replaceFragment. A bind failure or success restores the close button hidden during the
 * progress page. Denied permissions offer app settings or closing, and every onStop releases the
 * view model.
 */
package com.dorrinia.android.robohome.views.add_new_device

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import activity.BaseActivity
import activity.TransientStore
import app.addnewdevice.AddDeviceCallbacks
import app.addnewdevice.BindFailFragment
import app.addnewdevice.BindFailListener
import app.addnewdevice.BindSuccessFragment
import app.addnewdevice.BindSuccessListener
import app.addnewdevice.BindTipFragment
import app.addnewdevice.BindTipListener
import app.addnewdevice.BluetoothGpsListener
import app.addnewdevice.BluetoothGpsTipFragment
import app.addnewdevice.ChooseDeviceFragment
import app.addnewdevice.CheckDeviceStateFragment
import app.addnewdevice.ConnectionStateListener
import app.addnewdevice.DeviceBinder
import app.addnewdevice.ProgressFragment
import app.addnewdevice.ResetBluetoothFragment
import app.addnewdevice.ResetBluetoothListener
import app.addnewdevice.ScanProgressListener
import app.addnewdevice.SelectWifiListener
import app.addnewdevice.SetWifiFragment
import app.addnewdevice.WifiListFragment
import app.addnewdevice.WifiStepListener
import app.binding.ActivityAddNewDeviceBinding
import app.device.ConnectErrorCode
import app.feedback.AppUtils
import app.ui.ProgressDialog
import com.dorrinia.android.robohome.views.help.HelpActivity
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference

class AddNewDeviceActivity : BaseActivity(),
    AddDeviceCallbacks,
    BindTipListener,
    ConnectionStateListener,
    SelectWifiListener,
    WifiStepListener,
    BindFailListener,
    ResetBluetoothListener,
    BindSuccessListener,
    ScanProgressListener, BluetoothGpsListener {

    companion object {
    }

    /**
     * Null until onConnectionRestored builds one, so the dismiss calls in onWifiListReady and
     * showReasonOnUi do nothing before that.
     */
    private var loadingDialog: ProgressDialog? = null

    private lateinit var titleText: TextView
    private lateinit var buttonClose: ImageView

    /**
     * Used as the requestCode and post-incremented by each request, so every request gets a new
     * code and only the latest result is handled; the first request uses 0 and leaves the counter
     * at 1.
     */
    private var permissionRequestCode = 0
    /**
     * Kept so onWifiStepBack can rebuild the network list page; if it is still null when that
     * runs, an empty list is shown.
     */
    private var wifiList: List<String>? = null

    private lateinit var viewModel: DeviceBinder

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = ActivityAddNewDeviceBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        viewModel = ViewModelProvider(this).get(DeviceBinder::class.java)
        // A weak reference lets the view model call back without keeping the activity reachable
        // after it is destroyed.
        viewModel.listener = WeakReference(this)
        // The safe cast gives null for anything that is not a Bitmap, null included, and the
        // layout then keeps its own background.
        val bitmap = TransientStore.take("activity.add_new_device.background") as? Bitmap
        if (bitmap != null) {
            val blurredBitmap = blurBitmap(bitmap)
            binding.root.background = BitmapDrawable(resources, blurredBitmap)
        }

        binding.imageClose.setOnClickListener(::onCloseClicked)

        titleText = binding.titleText
        buttonClose = binding.imageClose

        showStartFragment()

        // From Android 12 (API 31) BLE scanning needs the BLUETOOTH_SCAN and BLUETOOTH_CONNECT
        // runtime permissions; earlier versions need fine location for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestBluetoothPermissions()
        } else {
            requestLocationPermission()
        }
    }

    private fun onCloseClicked(view: View) {
        finish()
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size, blurred with the RenderScript intrinsic at
     * radius 25, the largest radius that intrinsic accepts.
     */
    private fun blurBitmap(bitmap: Bitmap): Bitmap {
        val inputBitmap = bitmap
        val outputBitmap = Bitmap.createBitmap(
            inputBitmap.width,
            inputBitmap.height,
            Bitmap.Config.ARGB_8888
        )

        val rs = RenderScript.create(this)
        val script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
        val input = Allocation.createFromBitmap(rs, inputBitmap)
        // The output takes the input's type, so it has the same dimensions and element as the
        // source.
        val output = Allocation.createTyped(rs, input.type)

        script.setRadius(25f)
        script.setInput(input)
        script.forEach(output)

        // The result is copied out before the allocations, script and context are destroyed, since
        // the bitmap is the only thing that outlives this method.
        output.copyTo(outputBitmap)
        input.destroy()
        output.destroy()
        script.destroy()
        rs.destroy()

        return outputBitmap
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // the code of the latest request is one below the counter, which was post-incremented
        if (requestCode != permissionRequestCode - 1) {
            return
        }

        // An empty grantResults, which Android delivers when a request is interrupted, counts as
        // success here and shows no dialog.
        val failed = grantResults.any {
            it != PackageManager.PERMISSION_GRANTED
        }

        if (failed) {
            // The wording follows the same API 31 split as the choice of request in onCreate.
            val prompt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                R.string.activity_add_new_device_warning_require_bluetooth_scan_permission
            } else {
                R.string.activity_add_new_device_warning_require_location_permission
            }
            // The positive button opens this app's settings page and the negative one closes the
            // flow; both end this activity.
            AppUtils.showOkCancelDialog(
                this,
                prompt,
                this::openAppSettings,
                this::onPermissionDeniedFinish
            )
        }
    }

    private fun openAppSettings(di: DialogInterface, i: Int) {
        // The package URI points the system details screen at this app, and FLAG_ACTIVITY_NEW_TASK
        // starts settings in its own task.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.parse("package:$packageName")
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    private fun onPermissionDeniedFinish(di: DialogInterface, i: Int) {
        finish()
    }

    /**
     * Used below API 31. Without BLE the user is told and the activity closes. If fine location is
     * already granted nothing happens; otherwise an explanation dialog comes before the request
     * when Android says a rationale is due.
     */
    private fun requestLocationPermission() {
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            AppUtils.showAlertDialog(
                this,
                R.string.activity_add_new_device_warning_not_support_bluetooth,
                this::finishOnBluetoothUnsupported
            )
            return
        }


        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED) {

            return
        }

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            AppUtils.showAlertDialog(
                this,
                R.string.activity_add_new_device_warning_require_location_permission,
                this::requestLocationPermissionAgain
            )
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), permissionRequestCode++)
        }
    }

    private fun requestLocationPermissionAgain(di: DialogInterface, i: Int) {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), permissionRequestCode++)
    }

    private fun requestBluetoothPermissions() {
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            AppUtils.showAlertDialog(
                this,
                R.string.activity_add_new_device_warning_not_support_bluetooth,
                this::finishOnBluetoothDenied
            )
            return
        }

        // Only permissions not yet granted are collected; if all three are granted the list stays
        // empty and no request or dialog follows.
        val permissions = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) !=
            PackageManager.PERMISSION_GRANTED) {

            permissions += Manifest.permission.BLUETOOTH_SCAN
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) !=
            PackageManager.PERMISSION_GRANTED) {

            permissions += Manifest.permission.BLUETOOTH_CONNECT
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) {

            permissions += Manifest.permission.ACCESS_FINE_LOCATION
        }

        if (permissions.isNotEmpty()) {
            // A rationale for any one of the three is enough to show the explanation, after which
            // the whole missing list is requested together.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_SCAN) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_CONNECT) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                val prompt =
                    R.string.activity_add_new_device_warning_require_bluetooth_scan_permission
                // The request code is taken when OK is pressed, not when the dialog is shown.
                AppUtils.showAlertDialog(this, prompt) { di, i ->
                    ActivityCompat.requestPermissions(this, permissions.toTypedArray(), permissionRequestCode++)
                }
            } else {
                ActivityCompat.requestPermissions(this, permissions.toTypedArray(), permissionRequestCode++)
            }
        }
    }

    private fun finishOnBluetoothUnsupported(di: DialogInterface, i: Int) {
        finish()
    }

    private fun finishOnBluetoothDenied(di: DialogInterface, i: Int) {
        finish()
    }

    /**
     * Releases the view model on every stop, not only when the activity is destroyed.
     */
    override fun onStop() {
        super.onStop()

        viewModel.release()
    }

    /**
     * A stopped scan opens the help screen on its device-discovery topic, and the add flow closes.
     */
    override fun onScanStopped() {
        val intent = Intent(this, HelpActivity::class.java)
        intent.putExtra(
            "com.dorrinia.android.robohome.intent.help_type",
            HelpActivity.HelpType.USER_HELP.name)
        intent.putExtra("com.dorrinia.android.robohome.intent.help.topic.discover_device", true)
        startActivity(intent)

        finish()
    }

    /**
     * The page change is posted with runOnUiThread rather than made directly in the callback.
     */
    override fun onScanDone() {
        runOnUiThread {
            showReadyPageOnUi()
        }
    }

    /**
     * Closes any progress dialog, caches the list for onWifiStepBack and shows the network list
     * page.
     */
    override fun onWifiListReady(wifiList: List<String>) {
        loadingDialog?.dismiss()

        this.wifiList = wifiList

        showWifiListFragment(wifiList)
    }

    override fun onScanStarted() {
        showConfigFragment()
    }

    override fun onBindTipConfirm() {
        showSearchingFragment()
    }

    override fun onWifiSelected(name: String) {
        showDeviceNameFragment(name)
    }

    override fun onWifiStepNext() {
        showLoadingPage()
    }

    override fun onWifiStepBack() {
        showWifiListFragment(wifiList ?: emptyList())
    }

    override fun onBindFailed(reason: ConnectErrorCode) {
        runOnUiThread {
            showReasonOnUi(reason)
        }
    }

    /**
     * Retrying after a failure goes to the reset Bluetooth page, whose confirmation returns to the
     * start page through onResetConfirm.
     */
    override fun onBindFailRetry() {
        showDoneFragment()
    }

    override fun onResetConfirm() {
        showStartFragment()
    }

    override fun onBluetoothGpsReady() {
        showConnectingFragment()
    }

    override fun onBindSuccessConfirm() {
        finish()
    }

    /**
     * Dismisses the previous dialog before replacing the reference, so an old one is not left open
     * and unreachable.
     */
    override fun onConnectionRestored() {
        loadingDialog?.dismiss()
        loadingDialog = ProgressDialog.Builder(this).create()
    }

    /**
     * super pops the fragment back stack when it holds pages, but finish follows anyway, so Back
     * closes the whole flow instead of stepping back one page.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    private fun showLoadingPage() {
        // The close button stays hidden while binding runs; showReasonOnUi and showReadyPageOnUi
        // make it visible again.
        buttonClose.visibility = View.GONE
        replaceFragment(ProgressFragment())
    }

    private fun showReadyFragment() {
        replaceFragment(BindSuccessFragment())
    }

    private fun showConnectingFragment() {
        replaceFragment(BindTipFragment())
    }

    private fun showDoneFragment() {
        replaceFragment(ResetBluetoothFragment())
    }

    private fun showFailureFragment(reason: ConnectErrorCode) {
        replaceFragment(BindFailFragment(reason))
    }

    private fun showReasonOnUi(reason: ConnectErrorCode) {
        loadingDialog?.dismiss()

        buttonClose.visibility = View.VISIBLE

        // An expired login goes to showLoginExpiredWarning instead of the failure page; every
        // other code is passed to BindFailFragment.
        if (reason == ConnectErrorCode.REQUIRE_RELOGIN) {
            showLoginExpiredWarning()
        } else {
            showFailureFragment(reason)
        }
    }

    private fun showReadyPageOnUi() {
        buttonClose.visibility = View.VISIBLE
        showReadyFragment()
    }

    private fun showSearchingFragment() {
        replaceFragment(CheckDeviceStateFragment())
    }

    private fun showDeviceNameFragment(ssid: String) {
        replaceFragment(SetWifiFragment(ssid))
    }

    private fun showStartFragment() {
        replaceFragment(BluetoothGpsTipFragment())
    }

    private fun showConfigFragment() {
        replaceFragment(ChooseDeviceFragment())
    }

    private fun showWifiListFragment(wifiList: List<String>) {
        replaceFragment(WifiListFragment(wifiList))
    }

    /**
     * Every page replaces the container's content and is added to the back stack unnamed; commit
     * is asynchronous, so the new fragment is attached after this returns.
     */
    private fun replaceFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragment_container, fragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }
}
