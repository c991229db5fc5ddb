package app.device

import okhttp3.ResponseBody

/**
 * Result callback that ignores every ResponseBody value it receives.
 */
internal object NoOpResultHandler : Function1<ResponseBody, Unit> {
    override fun invoke(it: ResponseBody) {}
}
