package activity

import androidx.lifecycle.d0_2

/**
 * Shared base for the app's view models; it adds no members of its own.
 */
abstract class BaseViewModel : d0_2()
