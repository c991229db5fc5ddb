/*
 * Shows the app's languages as a vertical list, lets the user tick one, and applies it on
 * confirmation. A row tap goes through the LanguageItemClickListener to setLanguage on the
 * LanguageSettings view model and moves the adapter's check mark. The toolbar's right text button
 * calls saveLanguage and then asks to restart; confirming calls restartApp and closes the screen.
 * onStart re-syncs the check mark from the view model, and onDestroy releases it.
 */
package com.dorrinia.android.robohome.views.account.language

import android.content.DialogInterface
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import activity.BaseActivity
import app.binding.ActivityLanguageBinding
import app.config.LanguageManager.Language
import app.feedback.AppUtils
import app.language.LanguageSettings
import app.ui.TitleBarListener
import app.ui.TitleBarPart
import com.dorrinia.android.robohome.views.controls.CenterToolbar
import com.tesla.android.vacuum.goog.R

class LanguageActivity : BaseActivity(), TitleBarListener {

    private lateinit var toolBar: CenterToolbar
    private lateinit var recyclerView: RecyclerView

    private lateinit var languageViewModel: LanguageSettings
    private lateinit var languageAdapter: LanguageAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityLanguageBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        toolBar = binding.toolBarLanguage
        recyclerView = binding.languageRecyclerView

        // if it is not set, onTitleBarAction will not be called
        toolBar.setDelegate(this)

        languageViewModel = ViewModelProvider(this).get(LanguageSettings::class.java)

        // 布局管理器
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = RecyclerView.VERTICAL
        recyclerView.layoutManager = linearLayoutManager

        // 分割线
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        val languages = languageViewModel.getLanguages()
        val currentLanguage = languageViewModel.getLanguage()
        // The listener reads languageAdapter only when a row is tapped; the adapter is assigned a
        // few lines below, before the list is attached, so no click can reach it uninitialized.
        val onItemClick = object: LanguageItemClickListener {
            override fun onLanguageClick(lang: Language) {
                languageViewModel.setLanguage(lang)
                languageAdapter.setCurrentLanguage(lang)
            }
        }

        languageAdapter = LanguageAdapter(languages, currentLanguage, onItemClick)
        recyclerView.adapter = languageAdapter

        toolBar.setRightButtonText(R.string.fragment_reset_pwd_done)
    }

    override fun onDestroy() {
        super.onDestroy()

        languageViewModel.release()
    }

    override fun onStart() {
        super.onStart()

        // Runs after onCreate on every start, so languageAdapter is ready, and it restores the
        // check mark to whatever language the view model holds now.
        languageAdapter.setCurrentLanguage( languageViewModel.getLanguage() )
    }

    /**
     * Title bar parts other than BACK and RIGHT_TEXT are ignored.
     */
    override fun onTitleBarAction(element: TitleBarPart) {
        if (element == TitleBarPart.BACK) {
            finish()
        } else if (element == TitleBarPart.RIGHT_TEXT) {
            languageViewModel.saveLanguage()

            AppUtils.showAlertDialog(
                this,
                R.string.warning_restart_app_change_language,
                this::restartAfterLanguageChange)
        }
    }

    /**
     * Its parameters match the dialog click callback and are not used.
     */
    private fun restartAfterLanguageChange(di: DialogInterface, i: Int) {
        languageViewModel.restartApp()
        finish()
    }
}
