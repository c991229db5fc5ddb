package com.dorrinia.android.robohome.views.settings.share_device

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText

/**
 * The account field of the add-share screen (fragment_add_share): a plain EditText under the name
 * the layout and its binding use.
 */
class CustomEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : EditText(context, attrs)
