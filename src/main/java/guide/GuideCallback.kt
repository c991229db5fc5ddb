/*
 * Callback for guide progress that reports each step number and closing.
 */
package guide

interface GuideCallback {
    fun onStep(step: Int)
    fun onClose()
}
