/*
 * Subclasses FileProvider without changes, giving the app its own provider class.
 */
package com.dorrinia.android.robohome.utils

import androidx.core.content.FileProvider

class LambotFileProvider : FileProvider()
