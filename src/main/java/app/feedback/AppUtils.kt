/*
 * Collects stateless Android helpers: checks for email, phone and account strings, parsing of
 * undashed UUID text, a per-install user key kept in PreferenceStore, soft-keyboard control, an
 * installed-package check, a screenshot of the content view delivered as an RxJava Single, and
 * AlertDialog or Toast shortcuts that take string resource ids. The only state shared between
 * calls is the stored user key, which getOrCreateUniqueUserKey reads and creates under the
 * object's lock. The dialog helpers all build on AlertDialog.Builder, and a missing listener is
 * replaced by a no-op one so that its button just dismisses the dialog.
 */
package app.feedback

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import android.view.PixelCopy
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

import java.util.UUID
import java.util.regex.Pattern

import io.reactivex.Single
import io.reactivex.SingleEmitter

object AppUtils {
    /**
     * Preference key under which the generated user key is stored.
     */
    private const val UNIQUE_USER_KEY = "com.dorrinia.android.unique_user_key"

    /**
     * Inserts dashes at the 8-4-4-4-12 positions and lets UUID.fromString check the rest, so
     * "0123456789abcdef0123456789abcdef" becomes "01234567-89ab-cdef-0123-456789abcdef"; any other
     * length, or a string the parse rejects, yields null.
     */
    fun parseUuid(str: String): UUID? {
        if (str.length != 32) { // 32 hex digits without dashes
            return null
        }

        try {
            val suuid = str.substring(
                0, 8
            ) + "-" + str.substring(8, 12) + "-" + str.substring(12, 16) + "-" + str.substring(
                16,
                20
            ) + "-" + str.substring(20)
            return UUID.fromString(suuid)
        } catch (e: Exception) {
        }

        return null
    }

    /**
     * The lock on AppUtils makes the check and the creation one atomic step, so two threads
     * calling at once cannot store two different keys. PreferenceStore.putString updates the
     * in-memory preferences before it returns, so the next call finds the key even while the disk
     * write is pending. The key is the dashed 36-character form of a random UUID.
     */
    @Synchronized
    fun getOrCreateUniqueUserKey(context: Context): String {
        val keyVal =
            if (PreferenceStore.hasKey(
                    context,
                    UNIQUE_USER_KEY
                )
            ) PreferenceStore.getString(
                context,
                UNIQUE_USER_KEY
            ) else null
        if (keyVal != null) {
            return keyVal
        }
        val uniqueKey = UUID.randomUUID().toString()
        PreferenceStore.putString(context, UNIQUE_USER_KEY, uniqueKey)
        return uniqueKey
    }

    /**
     * Does nothing when the input method service cannot be obtained; the view supplies the window
     * token, so a view with no window has no token to hide.
     */
    fun hideKeyboard(context: Context, view: View) {
        val imm =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                ?: return
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }


    /**
     * getPackageInfo throws NameNotFoundException for an unknown name, which becomes null and
     * therefore false.
     */
    fun isPackageInstalled(context: Context, pakName: String): Boolean {
        val packageInfo = try {
            context.packageManager.getPackageInfo(pakName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
        return packageInfo != null
    }


    fun isValidEmail(email: String?): Boolean {
        if (email == null) return false

        val pattern = Pattern.compile("^\\s*\\w+(?:\\.?[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$")
        val matcher = pattern.matcher(email)
        return matcher.matches()
    }

    /**
     * Accepts exactly eleven digits with a leading 1, such as "10000000000"; a sign, space or
     * separator fails isDigitsOnly.
     */
    fun isValidPhone(phone: String): Boolean {
        return phone.length == 11 &&
                phone.startsWith("1") && TextUtils.isDigitsOnly(phone)
    }

    /**
     * The content view is looked up at call time. On API 26 and above the copy starts only when
     * the Single is subscribed: PixelCopy fills a bitmap the size of the content view from the
     * window's visible display frame. It reports back through a Handler created on the subscribing
     * thread, which therefore needs a Looper, and any result other than SUCCESS becomes an error.
     * Older versions render the drawing cache at once, copy it and switch the cache off again.
     */
    fun captureScreenshot(activity: Activity): Single<Bitmap> {
        val view = activity.window.decorView.findViewById<View>(android.R.id.content)!!
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Single.create { e: SingleEmitter<Bitmap> ->
                val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                val dest = Rect()
                activity.window.decorView.getWindowVisibleDisplayFrame(dest)
                PixelCopy.request(activity.window, dest, bmp, { copyResult ->
                    if (copyResult == PixelCopy.SUCCESS) {
                        e.onSuccess(bmp)
                    } else {
                        e.onError(IllegalArgumentException())
                    }
                }, Handler())
            }
        } else {
            view.isDrawingCacheEnabled = true
            val bmp = Bitmap.createBitmap(view.drawingCache)
            view.isDrawingCacheEnabled = false
            return Single.just(bmp)
        }
    }

    fun showDialogWithButtons(
        context: Context,
        @StringRes msgId: Int,
        @StringRes confirmId: Int,
        @StringRes cancelId: Int,
        positiveListener: DialogInterface.OnClickListener,
        negativeListener: DialogInterface.OnClickListener
    ) {
        AlertDialog.Builder(context)
                .setMessage(msgId)
                .setPositiveButton(confirmId, positiveListener)
                .setNegativeButton(cancelId, negativeListener)
                .show()
    }

    /**
     * Uses the platform's OK and Cancel strings; the default listeners do nothing, so either
     * button only dismisses the dialog.
     */
    fun showOkCancelDialog(
        context: Context, @StringRes msgId: Int,
        positiveListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { _, _ -> },
        negativeListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { _, _ -> }
    ) {
        showDialogWithButtons(
            context, msgId, android.R.string.ok, android.R.string.cancel,
            positiveListener, negativeListener
        )
    }

    /**
     * The request runs 200 ms later on the view's message queue rather than immediately; if the
     * service is unavailable, the posted block just returns.
     */
    fun showKeyboardDelayed(context: Context, view: View) {
        view.postDelayed({
            val imm =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    ?: return@postDelayed
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }, 200L)
    }

    /**
     * A null listener is replaced by a no-op one, so the single OK button still dismisses the
     * dialog.
     */
    fun showAlertDialog(
        context: Context,
        @StringRes msgId: Int,
        listener: DialogInterface.OnClickListener? = null
    ) {
        val okListener = listener ?: DialogInterface.OnClickListener { _, _ -> }
        AlertDialog.Builder(context)
            .setMessage(msgId)
            .setPositiveButton(android.R.string.ok, okListener)
            .show()
    }

    /**
     * showWarning and showMessage both show the same OK-only dialog through showAlertDialog.
     */
    fun showWarning(context: Context, @StringRes msgId: Int) {
        showAlertDialog(context, msgId)
    }

    fun showMessage(context: Context, @StringRes msgId: Int) {
        showAlertDialog(context, msgId)
    }

    /**
     * Same as showAlertDialog, but takes ready-made text instead of a resource id.
     */
    fun showMessageDialog(
        context: Context,
        message: String,
        listener: DialogInterface.OnClickListener? = null
    ) {
        val okListener = listener ?: DialogInterface.OnClickListener { _, _ -> }
        AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .show()
    }

    /**
     * An account is either a valid email or a valid phone number; the email check runs first.
     */
    fun isValidAccount(account: String): Boolean {
        if (isValidEmail(account)) {
            return true
        }

        return isValidPhone(account)
    }

    /**
     * The text is resolved from the resource id before the short toast is built.
     */
    fun showToast(context: Context, resId: Int) {
        Toast.makeText(context, context.resources.getString(resId), Toast.LENGTH_SHORT).show()
    }

}
