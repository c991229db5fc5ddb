/*
 * Checks a cloud endpoint for a newer app build, downloads the package file into the app's
 * external downloads folder and hands it to the system package installer. setVisible runs the
 * version check and keeps a newer version in latestVersion, sending the user's update-now choice
 * to the ready listener. dismiss then uses latestVersion to fetch the file with a progress bar,
 * save it and prompt for installation. performInstall streams the file into an installer session,
 * and handleIntent turns the installer's status extras into a confirmation screen or a toast.
 * Pending network work is held in disposables, which refresh clears.
 */
package app.config

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Environment
import android.view.LayoutInflater
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.alexa.ErrorMapper
import app.api.ApiErrorCode
import app.binding.ProgressBarBinding
import app.cloud.CloudClient
import app.cloud.ProgressCallback
import app.feedback.AppUtils
import app.feedback.PreferenceStore
import app.ui.ProgressDialog
import com.dorrinia.android.common_models.moshi.MobileAppVersionMoshi
import com.tesla.android.vacuum.goog.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import java.io.File
import java.io.FileInputStream
import java.lang.ref.WeakReference
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import okhttp3.ResponseBody
import retrofit2.HttpException

class UpdateInstaller(private val context: Context, private val listener: WeakReference<ReadyListener>) : ActivityCallbacks {
    private val disposables = CompositeDisposable()

    companion object {
        // Derived from the feature-flag name, so saveApk, showInstallPrompt and performInstall all
        // use one file path and one session entry name.
        private val APK_FILE_NAME = "${AppConfig.FeatureFlags.instance.name}.apk"

        // Due when no check date is stored, or when the stored ISO local date (year-month-day)
        // differs from today's. Only a successful check in setVisible writes the date, so a failed
        // check stays due.
        fun isUpdateCheckDue(context: Context): Boolean {
            val last_check = PreferenceStore.getString(context, "com.dorrinia.slamware.client.update.checked")
            if (last_check == null) {
                return true
            }
            val today = DateTimeFormatter.ISO_LOCAL_DATE.format(ZonedDateTime.now())
            return last_check != today
        }
    }

    /**
     * Reads the status an installer session reports; a null intent or one without extras is
     * ignored.
     */
    override fun handleIntent(intent: Intent?) {
        if (intent == null) {
            return
        }
        val extras = intent.extras ?: return

        val status = extras.getInt(PackageInstaller.EXTRA_STATUS)
        val message = extras.getString(PackageInstaller.EXTRA_STATUS_MESSAGE)

        when (status) {
            // The installer needs the user to confirm, so the confirmation intent it supplies is
            // started.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirmIntent = extras.get(Intent.EXTRA_INTENT) as Intent?
                context.startActivity(confirmIntent)
            }
            PackageInstaller.STATUS_SUCCESS ->
                Toast.makeText(context, "Install succeeded!", Toast.LENGTH_SHORT).show()
            // Every listed failure code shows the same toast, with the raw status number and the
            // installer's message.
            PackageInstaller.STATUS_FAILURE,
            PackageInstaller.STATUS_FAILURE_ABORTED,
            PackageInstaller.STATUS_FAILURE_BLOCKED,
            PackageInstaller.STATUS_FAILURE_CONFLICT,
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE,
            PackageInstaller.STATUS_FAILURE_INVALID,
            PackageInstaller.STATUS_FAILURE_STORAGE ->
                Toast.makeText(context, "Install failed!$status, $message", Toast.LENGTH_SHORT).show()
            else -> Toast.makeText(context, "Unrecognized status received from installer: $status", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Dismisses any progress dialog and disposes pending requests; CompositeDisposable.clear
     * leaves the container usable for later calls.
     */
    override fun refresh() {
        progressDialog?.dismiss()
        disposables.clear()
    }

    /**
     * visible decides whether a progress dialog is shown and whether errors or an up-to-date
     * result are reported; a newer version is offered in both cases. Any previous dialog is
     * dismissed first, so only one is ever kept.
     */
    override fun setVisible(visible: Boolean) {
        progressDialog?.dismiss()
        val dialog = if (visible) ProgressDialog.Builder(context).create() else null
        progressDialog = dialog
        val observable = CloudClient.getInstance().getMobileAppVersion(AppConfig.FeatureFlags.instance.name).observeOn(AndroidSchedulers.mainThread())
        val disposable = observable.subscribeBy(
                onError = { error ->
                    dialog?.dismiss()
                    if (visible) {
                        // Error alerts appear only when visible; a silent check that fails shows
                        // nothing.
                        when (error) {
                            is HttpException -> {
                                // Server-side error codes, a not-found reply and all other HTTP
                                // failures each get their own message.
                                when (ErrorMapper.toApiError(error)?.code) {
                                    ApiErrorCode.SERVER_INTERNAL_ERROR,
                                    ApiErrorCode.SERVER_NOT_IMPLEMENTED,
                                    ApiErrorCode.SERVER_BAD_GETAWAY ->
                                        AppUtils.showAlertDialog(context,
                                                R.string.warning_server_error)
                                    ApiErrorCode.NOT_FOUND ->
                                        AppUtils.showAlertDialog(context,
                                                R.string.warnning_app_no_update_tip)
                                    else ->
                                        AppUtils.showAlertDialog(context,
                                                R.string.warning_network_request_failed)
                                }
                            }
                            is SocketTimeoutException -> AppUtils.showAlertDialog(context,
                                    R.string.warning_network_timeout)
                            is UnknownHostException -> AppUtils.showAlertDialog(context,
                                    R.string.warning_network_error)
                            else -> AppUtils.showAlertDialog(context, R.string.warning_internal_error)
                        }
                    }
                },
                onSuccess = { version ->
                    dialog?.dismiss()
                    val today = DateTimeFormatter.ISO_LOCAL_DATE.format(ZonedDateTime.now())
                    PreferenceStore.putString(context, "com.dorrinia.slamware.client.update.checked", today)
                    val latest = version.versionCode > 10113
                    latestVersion = if (latest) version else null
                    if (latest) {
                        // latest holds only for a server version code above 10113, for example
                        // 10114 but not 10113. latestVersion is kept only in that case. This
                        // non-cancelable dialog sends update-now to the listener's onReady, while
                        // update-later does nothing.
                        AlertDialog.Builder(context)
                                .setCancelable(false)
                                .setMessage(R.string.warning_new_app_version)
                                .setPositiveButton(R.string.button_update_now) { _, _ ->
                                    listener.get()?.onReady()
                                }
                                .setNegativeButton(R.string.button_update_later) { _, _ -> }
                                .show()
                    } else if (!latest && visible) {
                        // The up-to-date notice is shown only for a visible check.
                        AppUtils.showAlertDialog(context, R.string.warning_using_latest_app)
                    }
                })
        disposables.add(disposable)
    }

    /**
     * Needs an earlier successful setVisible that found a newer version; without latestVersion
     * this only shows an internal-error alert.
     */
    override fun dismiss() {
        val version = latestVersion
        if (version == null) {
            AppUtils.showAlertDialog(context, R.string.warning_internal_error)
            return
        }

        val binding = ProgressBarBinding.inflate(LayoutInflater.from(context))
        val bar = binding.progressBar

        // The non-cancelable dialog holds the progress bar that onProgress updates while the file
        // downloads.
        val dialog = AlertDialog.Builder(context)
                .setCancelable(false)
                .setMessage(R.string.activity_account_warning_downloading_new_version)
                .setView(binding.root)
                .setCancelable(false)
                .show()
        // Fetches the body at the version's download link. map writes it to disk before results
        // move to the main thread, so the file is complete by the time onSuccess shows the install
        // prompt.
        val observable = CloudClient.getInstance()
                .uploadFile(version.downloadLink, object: ProgressCallback {
                    override fun onProgress(progress: Int) {
                        bar.progress = progress
                    }
                })
                .map {
                    saveDownloadedBytes(it)
                }
                .observeOn(AndroidSchedulers.mainThread())
        val disposable = observable.subscribeBy(
                onError = { error ->
                    dialog.dismiss()
                    when (error) {
                        is SocketTimeoutException -> AppUtils.showAlertDialog(context, R.string.warning_network_timeout)
                        is HttpException -> AppUtils.showAlertDialog(context, R.string.warning_network_request_failed)
                        is UnknownHostException -> AppUtils.showAlertDialog(context, R.string.warning_network_error)
                        else -> AppUtils.showAlertDialog(context, R.string.warning_internal_error)
                    }
                },
                onSuccess = {
                    dialog.dismiss()
                    showInstallPrompt()
                }
        )
        disposables.add(disposable)
    }

    /**
     * Points at the same file saveApk wrote and installs it only after the user accepts the
     * permission prompt.
     */
    private fun showInstallPrompt() {
        val directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        val outputFile = File(directory, APK_FILE_NAME)
        AppUtils.showAlertDialog(context, R.string.warning_ask_permission_of_installing_update) {
            _, _ -> performInstall(outputFile)
        }
    }

    private var progressDialog: ProgressDialog? = null

    private var latestVersion: MobileAppVersionMoshi? = null

    /**
     * The archive's package name must equal this app's own. Any other package, or an unreadable
     * archive that yields null, throws and ends in the catch path.
     */
    private fun performInstall(outputFile: File) {
        var session: PackageInstaller.Session? = null
        try {
            val archiveInfo = context.packageManager.getPackageArchiveInfo(outputFile.path, 0)
            if (archiveInfo?.packageName != context.packageName) {
                throw IllegalStateException("unexpected package in update archive")
            }
            val packageInstaller = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            val sessionId = packageInstaller.createSession(params)
            session = packageInstaller.openSession(sessionId)
            // The file is copied into the session under APK_FILE_NAME; a length of -1 means the
            // size is not known in advance.
            val out = session.openWrite(APK_FILE_NAME, 0, -1)
            val iss = FileInputStream(outputFile)
            iss.copyTo(out)
            iss.close()
            out.close()
            // The commit result goes as an intent to this context's own activity class with a
            // fixed action, carrying the status extras that handleIntent reads.
            val intent = Intent(context, context::class.java)
            intent.action = "com.dorrinia.slamware.client.package_installed_action"
            val pendingIntent = PendingIntent.getActivity(context, 0, intent, 0)
            val intentSender = pendingIntent.intentSender
            // After commit, the finally block still closes the local session handle.
            session.commit(intentSender)
            return
        } catch (e: Exception) {
            // Any failure abandons the partly written session and offers the store page instead.
            session?.abandon()
            AppUtils.showAlertDialog(context, R.string.warning_failed_to_install_update) {
                _, _ -> openMarketPage()
            }
        } finally {
            session?.close()
        }
    }

    private fun openMarketPage() {
        // Opens the app's store listing through a market: URI.
        val address = Uri.parse("market://details?id=com.tesla.android.vacuum.goog")
        context.startActivity(Intent(Intent.ACTION_VIEW, address))
    }

    private fun saveApk(byteString: ByteArray) {
        val directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        val outputFile = File(directory, APK_FILE_NAME)
        // deleteOnExit marks the file for removal when the JVM exits. createNewFile does nothing
        // if the file already exists, and outputStream then overwrites its content from the start.
        outputFile.deleteOnExit()
        outputFile.createNewFile()
        val out = outputFile.outputStream()
        val iss = byteString.inputStream()

        iss.copyTo(out)
        out.flush()
        out.close()
        iss.close()
    }

    /**
     * Reads the whole response body into memory first, so the full package is held as one byte
     * array before saveApk writes it.
     */
    private fun saveDownloadedBytes(response: ResponseBody) {
        val byteString = response.bytes()
        saveApk(byteString)
    }
}
