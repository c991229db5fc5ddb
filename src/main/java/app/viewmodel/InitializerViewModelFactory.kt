package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Creates a [ViewModelProvider.Factory] that can instantiate a [ViewModel] of specified class.
 *
 * @param initializers a set of [ViewModelInitializer] that can instantiate a
 * [ViewModel] of a specified class in a lambda
 */
public class InitializerViewModelFactory(
    vararg initializers: ViewModelInitializer<*>
) : ViewModelProvider.Factory {
    private val initializers = initializers

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // The fold keeps the last matching initializer, so when a class is registered twice the
        // later one wins.
        val viewModel = initializers.fold<ViewModelInitializer<*>, ViewModel?>(null) { current, initializer ->
            if (initializer.clazz == modelClass) initializer.initializer(extras) as? ViewModel
            else current
        }

        // Throws IllegalArgumentException unless some initializer's class equals modelClass
        // exactly. Subclasses and superclasses never match.
        requireNotNull(viewModel) { "No initializer set for given class ${modelClass.name}" }

        return viewModel as T
    }
}
