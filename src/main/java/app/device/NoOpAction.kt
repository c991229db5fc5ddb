/*
 * Parameterless callback that does nothing, for call sites needing no action.
 */
package app.device

internal object NoOpAction : Function0<Unit> {
    override fun invoke() {}
}
