/*
 * Error callback that silently discards every throwable it receives.
 */
package app.device

internal object NoOpErrorHandler : Function1<Throwable, Unit> {
    override fun invoke(throwable: Throwable) {}
}
