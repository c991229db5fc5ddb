/*
 * Error callback that only dismisses the progress dialog; it ignores the throwable and shows no
 * warning.
 */
package com.dorrinia.android.robohome.views.device

import app.ui.ProgressDialog

class DismissOnErrorHandler(
        private val dialog: ProgressDialog
) : (Throwable) -> Unit {

    override fun invoke(err: Throwable) {
        dialog.dismiss()
    }
}
