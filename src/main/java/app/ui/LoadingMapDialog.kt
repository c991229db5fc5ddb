/*
 * Shows a dialog that the user cannot dismiss, holding a description line and a progress bar for
 * loading a map. The Builder gathers an optional message and a starting progress, then create
 * builds the dialog, fills both views and shows it at once. After that, the caller updates it
 * through setDescription and setProgress.
 */
package app.ui

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar
import android.widget.TextView
import com.tesla.android.vacuum.goog.R

class LoadingMapDialog private constructor(context: Context) :
    Dialog(context, R.style.CustomProgressDialog) {
    private val descriptionView: TextView
    private val progressBar: ProgressBar

    class Builder(private val context: Context) {
        private var message: String? = null
        private var messageView: TextView? = null
        private var progressBar: ProgressBar? = null
        private var progress = 0
        fun create(): LoadingMapDialog {
            val dialog = LoadingMapDialog(context)
            // Without setMessage, the description keeps whatever text the layout gives it.
            if (message != null) {
                messageView = dialog.descriptionView
                messageView!!.text = message
            }
            dialog.progressBar.progress = progress
            progressBar = dialog.progressBar
            dialog.show()
            return dialog
        }

        fun setMessage(message: String): Builder {
            this.message = message
            return this
        }

        fun setProgress(i: Int): Builder {
            progress = i
            return this
        }
    }

    fun setDescription(desc: String) {
        descriptionView.text = desc
    }

    fun setProgress(i: Int) {
        // ProgressBar clamps values outside its range.
        progressBar.progress = i
    }

    /**
     * Runs inside the private constructor called by create, so both views exist before the Builder
     * touches them; requireViewById throws if either id is missing.
     */
    init {
        setContentView(R.layout.dialog_loading_map)
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        descriptionView = requireViewById(R.id.loading_map_desc)
        progressBar = requireViewById(R.id.loading_map_progress)
    }
}
