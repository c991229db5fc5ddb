package app.addnewdevice

import okhttp3.Response as AlexaResponse

/** No-op Alexa token callback. */
object NoOpTokenCallback : Function1<AlexaResponse, Unit> {
    /**
     * Ignores the Alexa response; errors still go to errorHandler.
     */
    override fun invoke(value: AlexaResponse) {
    }
}
