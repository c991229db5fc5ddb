/*
 * Supplies LanguageViewHolder rows for a list of languages and tracks which one carries the check
 * mark. selectedLang starts as the constructor's currentLang and changes only through
 * setCurrentLanguage, which rebinds every row so the previous check clears. Each row's description
 * still uses the constructor's currentLang.
 */
package com.dorrinia.android.robohome.views.account.language

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.config.LanguageManager.Language
import com.tesla.android.vacuum.goog.R

internal class LanguageAdapter(
    private val data: ArrayList<Language>,
    private val currentLang: Language,
    private val languageItemClick: LanguageItemClickListener
) : RecyclerView.Adapter<LanguageViewHolder>() {

    private var selectedLang = currentLang

    override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
        // bind must come first, because updateCheckIcon compares against the language just bound,
        // so a recycled holder never keeps its previous row's check.
        holder.bind(data[position], currentLang)

        holder.updateCheckIcon(selectedLang)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
        return LanguageViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.activity_set_language_recycler_view_item, parent, false),
            languageItemClick
        )
    }

    fun setCurrentLanguage(lang: Language) {
        selectedLang = lang

        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return data.size
    }
}
