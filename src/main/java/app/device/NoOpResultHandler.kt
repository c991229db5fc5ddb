package app.device

import u8.j0_2

/**
 * Result callback that ignores every j0_2 value it receives.
 */
internal object NoOpResultHandler : Function1<j0_2, Unit> {
    override fun invoke(it: j0_2) {}
}
