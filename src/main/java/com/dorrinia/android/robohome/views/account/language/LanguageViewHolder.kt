/*
 * Holds one language row. bind stores the language and fills two text views, updateCheckIcon shows
 * the check only for the selected language, and a tap on the row reports the bound language to the
 * listener, or nothing before the first bind.
 */
package com.dorrinia.android.robohome.views.account.language

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.LanguageManager.Language
import com.tesla.android.vacuum.goog.R

internal class LanguageViewHolder(
    view: View,
    private val listener: LanguageItemClickListener
) : RecyclerView.ViewHolder(view) {

    private var language: Language? = null

    private val nameText = itemView.findViewById<TextView>(R.id.text_language_name)!!
    private val descText = itemView.findViewById<TextView>(R.id.text_language_desc)!!
    private val checkIcon = itemView.findViewById<ImageView>(R.id.iv_language_item)!!

    init {
        itemView.setOnClickListener(::onItemClick)

        checkIcon.visibility = View.INVISIBLE
    }

    fun bind(language: Language, currentLang: Language) {
        this.language = language

        // The name is written in the row's own language and the description in currentLang's, so a
        // French row under English reads "Français" over "French", with capitalize uppercasing the
        // first letter per locale.
        nameText.text = language.locale.getDisplayLanguage(language.locale).capitalize(language.locale)
        descText.text = language.locale.getDisplayLanguage(currentLang.locale).capitalize(currentLang.locale)
    }

    fun updateCheckIcon(selectedLang: Language) {
        if (language != null) {
            // Identity, not equality: the check shows only when selectedLang is the same instance
            // as the bound language.
            checkIcon.visibility = if (language === selectedLang) {
                View.VISIBLE
            } else View.INVISIBLE
        } else {
            checkIcon.visibility = View.INVISIBLE
        }
    }

    private fun onItemClick(view: View) {
        language?.let {
            listener.onLanguageClick(it)
        }
    }
}
