/*
 * Brands the app can be built for, plus a lookup from a free-form build name.
 */
package app.config

import java.util.Locale

enum class Vendor {
    ROBOHOME,
    LAMBOT,
    JDLAM,
    BANGGOOD,
    TESLA,
    OPOVE,
    BEBOT,
    TOCMOC,
    ZOOZEE,
    SUMEC,
    KACOTBOR,
    ZELMER,
    TRISA,
    TAKEONE;
    
    companion object {
        /**
         * Lowercases the name and tests substrings in the listed order, returning the first match;
         * for teslaGoogle the text teslagoogle contains tesla, giving TESLA. Because the first hit
         * wins, a name containing two brand words resolves to the earlier check. Names matching
         * none of the checks yield ROBOHOME.
         */
        fun fromName(name: String): Vendor {
            return when {
                name.lowercase(Locale.ROOT).contains("lambot") -> LAMBOT
                name.lowercase(Locale.ROOT).contains("jdlam") -> JDLAM
                name.lowercase(Locale.ROOT).contains("banggood") -> BANGGOOD
                name.lowercase(Locale.ROOT).contains("tesla") -> TESLA
                name.lowercase(Locale.ROOT).contains("opove") -> OPOVE
                name.lowercase(Locale.ROOT).contains("bebot") -> BEBOT
                name.lowercase(Locale.ROOT).contains("tocmoc") -> TOCMOC
                name.lowercase(Locale.ROOT).contains("zoozee") -> ZOOZEE
                name.lowercase(Locale.ROOT).contains("sumec") -> SUMEC
                name.lowercase(Locale.ROOT).contains("kacotbor") -> KACOTBOR
                name.lowercase(Locale.ROOT).contains("trisa") -> TRISA
                name.lowercase(Locale.ROOT).contains("zelmer") -> ZELMER
                name.lowercase(Locale.ROOT).contains("takeone") -> TAKEONE
                else -> ROBOHOME
            }
        }
    }
}
