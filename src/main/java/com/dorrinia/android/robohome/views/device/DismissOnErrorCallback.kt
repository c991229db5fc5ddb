/*
 * Error callback that dismisses the progress dialog whatever the throwable is.
 */
package com.dorrinia.android.robohome.views.device

import app.ui.ProgressDialog

internal class DismissOnErrorCallback(private val dialog: ProgressDialog) : (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        dialog.dismiss()
    }
}
