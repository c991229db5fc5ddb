/*
 * Shows a one-line message dialog that back presses and outside taps cannot close. Builder.create
 * builds it, sets the optional message, and returns it already showing.
 */
package app.ui

import android.app.Dialog
import android.content.Context
import android.widget.TextView
import com.tesla.android.vacuum.goog.R

class ProgressDialog private constructor(context: Context) :
    Dialog(context, R.style.CustomProgressDialog) {
    private val messageView: TextView

    class Builder(private val context: Context) {
        private var message: String? = null
        fun setMessage(resId: Int): Builder {
            message = context.getString(resId)
            return this
        }

        fun setMessage(msg: String): Builder {
            message = msg
            return this
        }

        fun create(): ProgressDialog {
            val dialog = ProgressDialog(context)
            // A null message leaves the layout's own text in place.
            if (message != null) {
                dialog.setMessage(message!!)
            }
            dialog.show()
            return dialog
        }
    }

    fun setMessage(msg: String) {
        messageView.text = msg
    }

    init {
        setContentView(R.layout.widgets_custom_progress_dialog)
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        // Throws if the layout has no text_tip view.
        messageView = findViewById<TextView>(R.id.text_tip)!!
    }
}
