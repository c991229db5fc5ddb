/*
 * Lists the four invitation states, each with two spellings: the uppercase @Json names are what
 * Moshi reads and writes for this enum, and the lowercase rawValue is what parse matches. parse
 * lowercases its input first, so "Accepted" becomes "accepted" and maps to ACCEPTED.
 */
package com.dorrinia.android.common_models.moshi

import androidx.annotation.Keep
import com.squareup.moshi.Json
import java.util.Locale

@Keep
enum class InvitationStatus(
        val rawValue: String,
    ) {
    @Json(name = "INVITED")
    INVITED("invited"),

        @Json(name = "REJECTED")
    REJECTED("rejected"),

        @Json(name = "DISMISSED")
    DISMISSED("dismissed"),

        @Json(name = "ACCEPTED")
    ACCEPTED("accepted"),
        ;

    companion object {
        // Unknown values fall back to DISMISSED
        @JvmStatic
        fun parse(value: String): InvitationStatus {
            // Locale.ROOT makes lowercasing the same on every device locale.
            return when (value.lowercase(Locale.ROOT)) {
                INVITED.rawValue -> INVITED
                REJECTED.rawValue -> REJECTED
                DISMISSED.rawValue -> DISMISSED
                ACCEPTED.rawValue -> ACCEPTED
                else -> DISMISSED
            }
        }
    }
}
