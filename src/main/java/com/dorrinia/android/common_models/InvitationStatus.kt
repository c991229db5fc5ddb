/*
 * Lists the four invitation states; Moshi reads and writes them by their upper-case @Json names,
 * while rawValue keeps a lower-case string alongside.
 */
package com.dorrinia.android.common_models

import androidx.annotation.Keep
import com.squareup.moshi.Json

@Keep
enum class InvitationStatus(val rawValue: String) {

    @Json(name = "INVITED")
    INVITED("invited"),
    @Json(name = "REJECTED")
    REJECTED("rejected"),
    @Json(name = "DISMISSED")
    DISMISSED("dismissed"),
    @Json(name = "ACCEPTED")
    ACCEPTED("accepted");

    companion object
}
