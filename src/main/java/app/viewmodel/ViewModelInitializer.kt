/*
 * Pairs a ViewModel class with the lambda that creates it from creation extras.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras

public class ViewModelInitializer<T : ViewModel>(
    public val clazz: Class<T>,
    public val initializer: (CreationExtras) -> T
)
