/*
 * Collects class-to-lambda initializers and builds a factory from them. That factory keeps the
 * last match it finds, so a later addInitializer for the same class wins.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

public class InitializerFactoryBuilder {
    private val factories = ArrayList<ViewModelInitializer<*>>()

    public fun build(): ViewModelProvider.Factory {
        return InitializerViewModelFactory(*factories.toTypedArray())
    }

    public fun <T : ViewModel> addInitializer(clazz: KClass<T>, initializer: (CreationExtras) -> T) {
        factories.add(ViewModelInitializer(clazz.java, initializer))
    }

}
