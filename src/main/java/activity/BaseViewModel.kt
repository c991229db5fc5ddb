package activity

import androidx.lifecycle.ViewModel

/**
 * Shared base for the app's view models; it adds no members of its own.
 */
abstract class BaseViewModel : ViewModel()
