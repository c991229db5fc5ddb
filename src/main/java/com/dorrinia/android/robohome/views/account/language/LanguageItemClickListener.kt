/*
 * Receives the language of a tapped list row from LanguageViewHolder.
 */
package com.dorrinia.android.robohome.views.account.language

import app.config.LanguageManager.Language

internal interface LanguageItemClickListener {

    fun onLanguageClick(lang: Language)
}
