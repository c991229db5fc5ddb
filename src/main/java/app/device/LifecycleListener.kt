package app.device

/**
 * Receiver of lifecycle callbacks.
 */
interface LifecycleListener {
    /**
     * No default implementations; every implementer must provide all three callbacks.
     */
    fun onInit()

    fun onRelease()

    fun onFail()
}
