package activity

import androidx.lifecycle.ViewModel

/**
 * Shared base for the app's view models. Screens call release() when they are destroyed, so
 * subclasses free their subscriptions there.
 */
abstract class BaseViewModel : ViewModel() {
    open fun release() {}
}
