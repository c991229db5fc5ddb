package app.ui

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.method.ScrollingMovementMethod
import android.widget.Scroller
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/**
 * AlertDialog Builder with scrollable supporting
 */
class ScrollableAlertBuilder(context: Context) : AlertDialog.Builder(context) {
    /**
     * Every dialog from this builder is non-cancelable unless the caller later calls
     * setCancelable(true).
     */
    init {
        setCancelable(false)
    }

    override fun create(): AlertDialog {
        val dialog = super.create()
        // The message view may not exist before the dialog is shown, so every step is null-safe
        // and may do nothing.
        val messageTextView = dialog.findViewById<TextView>(android.R.id.message)
        messageTextView?.setScroller(Scroller(context))
        messageTextView?.isVerticalScrollBarEnabled = true
        messageTextView?.movementMethod = ScrollingMovementMethod()
        return dialog
    }

    /**
     * Set message as HTML
     * @param htmlMessage message in HTML
     * @return this builder
     */
    fun setMessageHtml(htmlMessage: String): AlertDialog.Builder {
        // FROM_HTML_MODE_LEGACY requires API 24 (N). The check is strictly greater than N, so N
        // itself takes the deprecated one-argument call.
        return super.setMessage(if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) Html.fromHtml(
            htmlMessage, Html.FROM_HTML_MODE_LEGACY
        ) else Html.fromHtml(htmlMessage))
    }

    /**
     * Set message as HTML from a string resource id
     * @param messageId string resource id
     * @return this builder
     */
    fun setMessageHtml(messageId: Int): AlertDialog.Builder {
        return setMessageHtml(context.getString(messageId))
    }
}
