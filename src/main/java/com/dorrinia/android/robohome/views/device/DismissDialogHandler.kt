/*
 * Completion callback with no arguments that only dismisses the given progress dialog.
 */
package com.dorrinia.android.robohome.views.device

import app.ui.ProgressDialog

class DismissDialogHandler(
        private val dialog: ProgressDialog
) : () -> Unit {

    override fun invoke() {
        dialog.dismiss()
    }
}
