/*
 * Shows the signed-in user's account screen as a settings list and carries out each action picked
 * from it: profile edits, navigation, logout, area-unit choice, guide reset and app-update checks.
 * The user is fetched by id when the screen is created, and the list is refreshed when that fetch
 * or any later profile change succeeds. Every profile change is built as a UserMoshi with one
 * field set and is sent through updateUser, which shows a progress dialog and maps failures to
 * alerts. Avatar photos come from the camera or the gallery by way of activity results, and are
 * downscaled and Base64-encoded before upload. Camera permissions use request code 10 and the
 * update flow's storage permission uses 20; all Rx subscriptions are collected in one
 * CompositeDisposable that is released in onDestroy.
 */
package com.dorrinia.android.robohome.views.account

import android.Manifest.permission
import android.app.DatePickerDialog
import android.app.DatePickerDialog.OnDateSetListener
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import account.ui.AccountAdapter
import account.ui.AccountListener
import account.ui.AccountRepository
import account.ui.DividerDecoration
import activity.ActivityStack
import activity.BaseActivity
import app.api.ApiErrorCode
import app.alexa.AppConfigUtil
import app.alexa.AreaUnit
import app.alexa.ErrorMapper
import app.alexa.getErrorHandler
import app.binding.ActivityAccountBinding
import app.logging.Logger
import retrofit2.HttpException as ApiException
import app.ui.GenericCell.CellType
import app.ui.ProgressDialog
import app.ui.TitleBarListener
import app.ui.TitleBarPart
import app.config.ActivityCallbacks
import app.config.ReadyListener
import app.config.UpdateInstaller
import app.feedback.AppUtils
import app.feedback.DateUtils
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.dorrinia.android.common_models.enums.GenderEnum
import com.dorrinia.android.common_models.moshi.UserMoshi
import com.dorrinia.android.robohome.views.about.AboutActivity
import com.dorrinia.android.robohome.views.account.contact_us.ContactUsActivity
import com.dorrinia.android.robohome.views.account.deleteaccount.DeleteAccountActivity
import com.dorrinia.android.robohome.views.account.language.LanguageActivity
import com.dorrinia.android.robohome.views.controls.CenterToolbar
import com.dorrinia.android.robohome.views.help.HelpActivity
import com.dorrinia.android.robohome.views.login.LoginActivity
import com.dorrinia.android.robohome.views.resetpwd.ResetPwdActivity
import com.dorrinia.android.robohome.views.userTerm.UserTermActivity
import com.tesla.android.vacuum.goog.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.min

/**
 * The activity is its own listener for the title bar, the account list cells and the update
 * installer, so all callbacks from those parts come back to the overrides below.
 */
class AccountActivity : BaseActivity(), TitleBarListener, AccountListener, ReadyListener {
    private lateinit var navToolbar: CenterToolbar
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: AccountAdapter
    /**
     * Supplies the cached user (userStore) and the fetch, update and logout calls, and is obtained
     * through ViewModelProvider scoped to this activity.
     */
    private lateinit var accountViewModel: AccountRepository
    private val disposables: CompositeDisposable = CompositeDisposable()
    /**
     * Written by createImageFile just before the camera is launched and read back in
     * handleCapturedPhoto once the capture result arrives.
     */
    private var currentPhotoPath: String? = null
    /**
     * Holds at most one progress dialog at a time; updateUser replaces it and dismisses it from
     * both the success and the error callback.
     */
    private var loadingDialog: ProgressDialog? = null
    /**
     * Stays null until checkAppUpdate runs, so the update-related calls in onReady, onNewIntent,
     * onRequestPermissionsResult and onDestroy do nothing before that.
     */
    private var updateManager: ActivityCallbacks? = null

    /**
     * Wires the list to this activity as its AccountListener and then loads the user, so list rows
     * can be tapped before the fetch finishes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityAccountBinding.inflate(layoutInflater)
        setContentView(binding.root)
        navToolbar = binding.accountNavToolbar
        recyclerView = binding.accountRecycleView

        navToolbar.setDelegate(this)

        accountViewModel = ViewModelProvider(this)[AccountRepository::class.java]
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(DividerDecoration())
        adapter = AccountAdapter(this, this)
        recyclerView.adapter = adapter

        // The fetch runs only when a user id is cached; with no id, the list is shown from
        // whatever userStore already holds. On success the whole list is rebound, and errors go to
        // the shared handler from getErrorHandler.
        accountViewModel.userStore.userId?.let { uid ->
            disposables.add(
                accountViewModel.fetchUser(uid)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                        onError = getErrorHandler(),
                        onSuccess = {
                            adapter.notifyDataSetChanged()
                        }
                    )
            )
        }
    }

    /**
     * Called back by the update installer; it makes sure storage write permission is held before
     * the update goes on. When the permission is already granted the installer is dismissed right
     * away, and otherwise the answer to request code 20 arrives in onRequestPermissionsResult.
     */
    override fun onReady() {
        if (ContextCompat.checkSelfPermission(
                this,
                permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // After an earlier refusal, an explanation is shown first: OK asks again and Cancel
            // shows how to enable storage access by hand.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                AppUtils.showOkCancelDialog(this,
                    R.string.activity_share_warning_storage_permission,
                    { _, _ ->
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(permission.WRITE_EXTERNAL_STORAGE),
                            20
                        )
                    }, { _, _ ->
                        AppUtils.showAlertDialog(
                            this,
                            R.string.setting_open_storage_permission
                        )
                    })
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(permission.WRITE_EXTERNAL_STORAGE),
                    20
                )
            }
        } else {
            // Permission is already granted, so the installer dialog is dismissed with no prompt.
            updateManager?.dismiss()
        }
    }

    override fun onTitleBarAction(element: TitleBarPart) {
        if (element == TitleBarPart.BACK) {
            finish()
        }
    }

    /**
     * Request code 1 is the camera capture started in openCamera and 0 is the gallery chooser
     * started in openGallery.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled capture or pick returns here, so no upload happens.
        if (resultCode != RESULT_OK) {
            return
        }
        when (requestCode) {
            // photo taken with the camera
            1 -> {
                handleCapturedPhoto()
            }

            // image picked from the gallery
            0 -> {
                if (data != null) {
                    val uri: Uri? = data.data
                    if (uri != null) {
                        try {
                            val parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "r")
                            // A file that cannot be decoded gives a null bitmap, which fails the
                            // non-null Bitmap declaration and lands in the catch below with the
                            // same alert as an I/O failure.
                            val image: Bitmap = try {
                                BitmapFactory.decodeFileDescriptor(parcelFileDescriptor?.fileDescriptor)
                            } finally {
                                // The descriptor is closed in finally so it is released even when
                                // decoding throws.
                                parcelFileDescriptor?.close()
                            }
                            uploadAvatar(decodeScaledBitmap(image))
                        } catch (e: Exception) {
                            AppUtils.showAlertDialog(
                                this,
                                R.string.activity_account_warning_unable_to_read_file
                            )
                        }
                    }
                }
            }

            else -> {

            }
        }
    }

    /**
     * Only the installer's package-installed action is forwarded, and only when an update check
     * has created updateManager.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let {
            if ("com.dorrinia.slamware.client.package_installed_action" == intent.action) {
                updateManager?.handleIntent(it)
            }
        }
    }

    /**
     * Code 10 answers the camera request from openCamera, and code 20 answers the storage request
     * from onReady.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // camera and storage permissions
            10 -> {
                // Every result must be granted, matching the check in openCamera. An empty array
                // means the request was interrupted and counts as a refusal.
                if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                    openCamera()
                } else {
                    AppUtils.showAlertDialog(
                        this,
                        R.string.activity_account_warning_failed_to_open_camera
                    )
                }

            }

            // storage permission for the app update
            20 -> {
                // Only the first result is checked, because code 20 is only ever requested for the
                // single WRITE_EXTERNAL_STORAGE permission.
                if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    AppUtils.showAlertDialog(
                        this,
                        R.string.setting_open_storage_permission
                    )
                } else {
                    updateManager?.dismiss()
                }
            }
            else -> {

            }
        }
    }

    /**
     * Routes each tapped row to a dialog, another screen or an action; cell types with no branch
     * are only logged.
     */
    override fun onCellSelected(type: CellType) {
        when (type) {
            CellType.AVATAR -> {
                showAvatarSourceDialog()
            }
            CellType.NICKNAME -> {
                showNicknameDialog()
            }
            CellType.BIRTHDAY -> {
                showBirthdayPicker()
            }
            CellType.RESET_PASSWORD -> {
                startActivity(Intent(this, ResetPwdActivity::class.java))
            }
            CellType.LANGUAGE -> {
                startActivity(Intent(this, LanguageActivity::class.java))
            }
            CellType.HELP -> {
                val intent = Intent(this, HelpActivity::class.java)
                intent.putExtra(
                    "com.dorrinia.android.robohome.intent.help_type",
                    HelpActivity.HelpType.USER_HELP.name
                )
                startActivity(intent)
            }
            CellType.GUIDE -> {
                AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.activity_account_reset_guide)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        resetGuide()
                    }
                    .setNegativeButton(android.R.string.cancel) { _, _ ->

                    }.show()
            }
            // The terms and privacy rows open the same activity and differ only in the value of
            // the user_term_activity_type extra.
            CellType.USER_TERM -> {
                val intent = Intent(this, UserTermActivity::class.java)
                intent.putExtra(
                    "user_term_activity_type",
                    "user_term_activity_type_user_term"
                )
                startActivity(intent)
            }
            CellType.PRIVACY -> {
                val intent = Intent(this, UserTermActivity::class.java)
                intent.putExtra(
                    "user_term_activity_type",
                    "user_term_activity_type_privacy_policy"
                )
                startActivity(intent)
            }
            CellType.ABOUT -> {
                startActivity(Intent(this, AboutActivity::class.java))
            }
            CellType.DELETE_ACCOUNT -> {
                startActivity(Intent(this, DeleteAccountActivity::class.java))
            }
            CellType.LOGOUT -> {
                logout()
            }
            CellType.CONTACT_US -> {
                startActivity(Intent(this, ContactUsActivity::class.java))
            }
            CellType.CHANGE_UNIT -> {
                showAreaUnitDialog()
            }
            CellType.CHECK_APP_UPDATE -> {
                checkAppUpdate()
            }
            else -> Logger.log("clicked $type")
        }
    }

    /**
     * Sends a partial update in which only gender is set.
     */
    override fun onGenderSelected(gender: GenderEnum) {
        updateUser(UserMoshi(gender = gender))
    }

    /**
     * The installer is asked to refresh before the subscriptions are disposed, and disposing stops
     * any pending fetch, update or logout callback from touching this finished activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        updateManager?.refresh()
        if (!disposables.isDisposed) {
            disposables.dispose()
        }
    }

    /**
     * The chosen unit is stored in the AppConfigUtil singleton before the row is refreshed, so the
     * rebound cell can show the new unit.
     */
    private fun showAreaUnitDialog() {
        val contentView = layoutInflater.inflate(R.layout.area_unit_bottom_dialog, null)
        val bottomSheetDialog = BottomSheetDialog(this)
        bottomSheetDialog.setCancelable(true)
        bottomSheetDialog.setContentView(contentView)
        val meterView = contentView.findViewById<TextView>(R.id.text_area_unit_meter)!!
        val feetView = contentView.findViewById<TextView>(R.id.text_area_unit_feet)!!
        // position of the area unit cell in the list
        meterView.setOnClickListener {
            bottomSheetDialog.dismiss()
            AppConfigUtil.getInstance().areaUnit = AreaUnit.UNIT_METER
            adapter.notifyItemChanged(7)
        }
        feetView.setOnClickListener {
            bottomSheetDialog.dismiss()
            AppConfigUtil.getInstance().areaUnit = AreaUnit.UNIT_FEET
            adapter.notifyItemChanged(7)
        }
        bottomSheetDialog.show()
    }

    /**
     * Opens on the stored birthday, or on today when none is stored or it cannot be parsed; the
     * chosen date is sent as a birthday-only update.
     */
    private fun showBirthdayPicker() {
        // parseDashDate takes the stored birthday string, and a null result falls back to the
        // current date through the elvis operator.
        val mDate = accountViewModel.userStore.birthday?.let { DateUtils.parseDashDate(it) } ?: Date()
        val calendar = Calendar.getInstance()
        calendar.time = mDate
        val listener =
            OnDateSetListener { _, year: Int, month: Int, dayOfMonth: Int ->
                val birth = DateUtils.formatYmd(year, month, dayOfMonth)
                val user = UserMoshi(birthday = birth)
                updateUser(user)
            }
        val picker = DatePickerDialog(
            this, listener, calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        // Dates after the current moment cannot be picked, so a birthday can never be set in the
        // future.
        picker.datePicker.maxDate = Date().time
        picker.show()
    }

    /**
     * Lets the user edit the nickname in a dialog that opens prefilled with the current name, with
     * the cursor at its end.
     */
    private fun showNicknameDialog() {
        val contentView = layoutInflater.inflate(R.layout.dialog_change_name, null)
        val inputName = contentView.findViewById<EditText>(R.id.input_name)!!
        inputName.requestFocus()
        // A missing name becomes an empty string, so the hint, the text and a cursor position of 0
        // stay valid.
        val hint = accountViewModel.userStore.name ?: ""
        inputName.hint = hint
        inputName.setText(hint)
        inputName.setSelection(hint.length)
        val dialog = AlertDialog.Builder(this)
            .setCancelable(false)
            .setCancelable(false)
            .setTitle(R.string.activity_account_warning_change_nickname)
            .setView(contentView)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val text = inputName.text.toString()
                if (text.isEmpty() || text.isBlank()) {
                    AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setMessage(R.string.activity_account_warning_nickname_empty)
                        .setPositiveButton(android.R.string.ok) { _, _ ->

                        }.show()
                } else {
                    // Blank input was rejected just above; here a name of 21 characters gets a
                    // length warning and is not sent, while 20 characters goes through.
                    if (text.length > 20) {
                        AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setMessage(R.string.activity_account_warning_nickname_length_limit)
                            .setPositiveButton(android.R.string.ok) { _, _ ->

                            }.show()
                        return@setPositiveButton
                    }
                    val user = UserMoshi(nickname = text)
                    updateUser(user)
                }
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->

            }.create()
        // The keyboard is shown once the dialog is visible and hidden on every dismissal, whether
        // by OK or Cancel.
        dialog.setOnShowListener {
            AppUtils.showKeyboardDelayed(this, inputName)
        }

        dialog.setOnDismissListener {
            AppUtils.hideKeyboard(this, inputName)
        }
        dialog.show()
    }

    /**
     * Offers album or camera as the avatar source in a bottom sheet.
     */
    private fun showAvatarSourceDialog() {
        val contentView = layoutInflater.inflate(R.layout.dialog_image_source, null)
        val dialog = BottomSheetDialog(this)
        dialog.setCancelable(true)
        dialog.setContentView(contentView)
        val textFromAlbum = contentView.findViewById<TextView>(R.id.text_from_album)!!
        val textFromCamera = contentView.findViewById<TextView>(R.id.text_from_camera)!!
        textFromAlbum.setOnClickListener {
            run {
                // The sheet is dismissed before the picker or camera is started, so it is gone
                // when the user comes back.
                dialog.dismiss()
                openGallery()
            }
        }
        textFromCamera.setOnClickListener {
            run {
                dialog.dismiss()
                openCamera()
            }
        }
        dialog.show()
    }

    /**
     * Each tap creates a fresh installer; it gets this activity as its ReadyListener through a
     * WeakReference, so it does not hold the activity strongly.
     */
    private fun checkAppUpdate() {
        updateManager = UpdateInstaller(
            this,
            WeakReference<ReadyListener>(this)
        )
        updateManager?.setVisible(true)
    }

    /**
     * Creates an empty JPEG file for the camera to write into and records its path in
     * currentPhotoPath. createTempFile adds its own unique part between the JPEG_<timestamp>_
     * prefix and the .jpg suffix, so two captures in the same second still get distinct files.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(
            Date()
        )
        val imageFileName = "JPEG_${timeStamp}_"
        // This may be null when external storage is unavailable, and File.createTempFile then
        // falls back to the default temporary directory.
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
            imageFileName,
            ".jpg",
            storageDir
        ).apply {
            currentPhotoPath = absolutePath
        }
    }

    /**
     * Runs after a successful camera capture and does nothing when no photo path was recorded.
     */
    private fun handleCapturedPhoto() {
        val photoPath = currentPhotoPath
        if (null != photoPath) {
            val mediaScanIntent =
                Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE")
            val f = File(photoPath)
            val contentUri = Uri.fromFile(f)
            mediaScanIntent.data = contentUri
            // Broadcasts the new file to the media scanner so it appears in media listings.
            this.sendBroadcast(mediaScanIntent)
            val bounds = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            // With inJustDecodeBounds set, this call fills in only outWidth and outHeight and
            // allocates no pixels.
            BitmapFactory.decodeFile(photoPath, bounds)
            val origWidth = bounds.outWidth
            val origHeight = bounds.outHeight
            // scale the photo down towards 200 px on its shorter side
            var sampleSize = min(
                origWidth / 200,
                origHeight / 200
            )
            bounds.inJustDecodeBounds = false
            // For a 4000x3000 photo this gives min(20, 15) = 15, which the decoder rounds down to
            // 8, giving 500x375. A photo under 200 px on either side gives 0, which is treated as
            // 1, so it is decoded at full size.
            bounds.inSampleSize = sampleSize
            bounds.inPurgeable = true
            // A failed decode shows the unreadable-file alert and returns before any upload.
            val pic: Bitmap = BitmapFactory.decodeFile(photoPath, bounds) ?: run {
                AppUtils.showAlertDialog(
                    this,
                    R.string.activity_account_warning_unable_to_read_file
                )
                return
            }
            uploadAvatar(pic)
        }
    }

    /**
     * Whether the server call completes or fails, every other activity is finished and the login
     * screen replaces this one, so the user always ends up logged out locally.
     */
    private fun logout() {
        disposables.add(accountViewModel
            .logoutAccount()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    ActivityStack.instance.finishOthers(this)
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                },
                onComplete = {
                    ActivityStack.instance.finishOthers(this)
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                }
            )
        )
    }

    /**
     * Clears every guide-shown flag listed here, so each of those guides is shown again the next
     * time its feature is used.
     */
    private fun resetGuide() {
        AppConfigUtil.getInstance().useSkillGuideShown = false
        AppConfigUtil.getInstance().spotGuideShown = false
        AppConfigUtil.getInstance().regionGuideShown = false
        AppConfigUtil.getInstance().drawGuideShown = false
        AppConfigUtil.getInstance().smartPartitionGuideShown = false
        AppConfigUtil.getInstance().virtualWallGuideShown = false
        AppConfigUtil.getInstance().forbiddenGuideShown = false
        AppConfigUtil.getInstance().manualSweepGuideShown = false
        AppConfigUtil.getInstance().loadMapGuideShown = false
    }

    /**
     * Makes sure the device has a camera and that camera, read-storage and write-storage
     * permissions are all held, then launches capture; otherwise it explains or asks, and the
     * answer comes back as request code 10.
     */
    private fun openCamera() {
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            AppUtils.showAlertDialog(
                this,
                R.string.activity_account_warning_failed_to_open_camera
            )
            return
        }
        when {
            // All three permissions must be granted; if even one is missing, the flow falls
            // through to the rationale or request branches.
            ContextCompat.checkSelfPermission(
                this,
                permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                this,
                permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                this,
                permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED -> {
                Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                    // When no app can handle the capture intent, nothing happens.
                    resolveActivity(packageManager)?.also {
                        val photoFile: File? = try {
                            createImageFile()
                        } catch (_: IOException) {
                            null
                        }
                        // If the temporary file could not be created, the camera is not started.
                        photoFile?.also { file ->
                            val photoURI: Uri = FileProvider.getUriForFile(
                                this@AccountActivity,
                                "com.tesla.android.vacuum.goog.file_provider",
                                file
                            )
                            // The camera app writes the full-size image to this FileProvider
                            // content URI, so result code 1 carries no bitmap and the photo is
                            // read back from currentPhotoPath.
                            putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                            startActivityForResult(this, 1)
                        }
                    }
                }
            }
            // The explanation is shown when any one of the three permissions was refused before;
            // choosing Cancel just closes it.
            ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                permission.CAMERA
            ) || ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                permission.READ_EXTERNAL_STORAGE
            ) || ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                permission.WRITE_EXTERNAL_STORAGE
            ) -> {

                AppUtils.showOkCancelDialog(this,
                    R.string.activity_account_warning_camera_permission,
                    { _, _ ->
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(
                                permission.CAMERA,
                                permission.READ_EXTERNAL_STORAGE,
                                permission.WRITE_EXTERNAL_STORAGE
                            ),
                            10
                        )
                    }, { _, _ ->

                    })
            }
            else -> {
                // This is the first request, or one where no rationale is due, so the system
                // prompt is shown directly.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        permission.CAMERA,
                        permission.READ_EXTERNAL_STORAGE,
                        permission.WRITE_EXTERNAL_STORAGE
                    ),
                    10
                )
            }
        }
    }

    /**
     * Any image type is accepted through a chooser, and the result returns as request code 0.
     */
    private fun openGallery() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(
            Intent.createChooser(intent, "CHOOSE"),
            0
        )
    }

    /**
     * Encodes the bitmap as quality-100 JPEG, then Base64 with NO_WRAP so the string has no line
     * breaks, and sends it as an icon-only update.
     */
    private fun uploadAvatar(uploadBitmap: Bitmap) {
        val bitmapOutputStream = ByteArrayOutputStream()
        uploadBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bitmapOutputStream)
        val baos = bitmapOutputStream.toByteArray()
        bitmapOutputStream.close()
        val encoded = Base64.encodeToString(baos, Base64.NO_WRAP)
        val user = UserMoshi(icon = encoded)
        updateUser(user)
    }

    /**
     * Shrinks an in-memory bitmap by re-encoding it to JPEG and decoding that again, because
     * inSampleSize only takes effect while decoding.
     */
    @Throws(IOException::class)
    private fun decodeScaledBitmap(bitmap: Bitmap): Bitmap {
        val newOpts = BitmapFactory.Options()
        // A 1080x1920 image gives min(5, 9) = 5, which is rounded down to 4, giving 270x480;
        // images under 200 px on a side keep their size.
        val sampleSize = min(
            bitmap.width / 200,
            bitmap.height / 200
        )
        newOpts.inJustDecodeBounds = false
        newOpts.inSampleSize = sampleSize
        newOpts.inPurgeable = true
        val byteArrayOutputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
        val bitmapBytes = byteArrayOutputStream.toByteArray()
        byteArrayOutputStream.close()
        return BitmapFactory.decodeByteArray(
            bitmapBytes,
            0,
            bitmapBytes.size,
            newOpts
        )
    }

    /**
     * Applies a partial profile change for the cached user and rebinds the list afterwards,
     * whether the call succeeds or fails. Without a user id it shows an alert and sends nothing.
     */
    private fun updateUser(user: UserMoshi) {
        val uid = accountViewModel.userStore.userId
        if (uid.isNullOrEmpty()) {
            AppUtils.showAlertDialog(
                this,
                R.string.activity_account_warning_delete_miss_user_id
            )
            return
        }
        // A dialog that is still showing is dismissed before it is replaced, so the new request's
        // progress dialog is the only one left.
        loadingDialog?.let {
            if (it.isShowing) {
                it.dismiss()
                loadingDialog = null
            }
        }
        loadingDialog = ProgressDialog.Builder(this).create()
        disposables.add(
            accountViewModel
                .updateUser(uid, user)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    loadingDialog?.dismiss()
                    adapter.notifyDataSetChanged()
                }, {
                    loadingDialog?.dismiss()
                    // HTTP errors are sorted by mapped code; timeouts, unknown hosts and refused
                    // connections each get their own message, and anything else is reported as an
                    // internal error.
                    when (it) {
                        is ApiException -> {
                            val error = ErrorMapper.map(it)
                            when {
                                // The listed server-side codes are checked first, then the
                                // session-invalid codes, which send the user to the login-expired
                                // warning.
                                error?.code == ApiErrorCode.SERVER_INTERNAL_ERROR
                                        || error?.code == ApiErrorCode.SERVER_NOT_IMPLEMENTED
                                        || error?.code == ApiErrorCode.SERVER_BAD_GETAWAY -> {
                                    AppUtils.showAlertDialog(
                                        this,
                                        R.string.warning_server_error
                                    )
                                }
                                error?.code == ApiErrorCode.INVALID_USER_ID
                                        || error?.code == ApiErrorCode.INVALID_REFRESH_TOKEN
                                        || error?.code == ApiErrorCode.NO_LOGIN_INFO -> {
                                    showLoginExpiredWarning()
                                }
                                // Any other status of 500 or above still counts as a server error;
                                // a null mapping or a lower status falls through to the network
                                // error.
                                error != null && error.statusCode >= 500 -> {
                                    AppUtils.showAlertDialog(this, R.string.warning_server_error)
                                }
                                else -> {
                                    showNetworkError()
                                }
                            }
                        }
                        is SocketTimeoutException -> {
                            showNetworkTimeout()
                        }
                        is UnknownHostException -> {
                            showNetworkError()
                        }
                        is ConnectException -> {
                            AppUtils.showAlertDialog(this, R.string.warning_network_timeout)
                        }
                        else -> {
                            AppUtils.showAlertDialog(this, R.string.warning_internal_error)
                        }
                    }
                    adapter.notifyDataSetChanged()
                })
        )
    }

    companion object
}
