package app.addnewdevice

import okhttp3.Response as AlexaResponse

/** No-op Alexa model callback. */
object NoOpModelCallback : Function1<AlexaResponse, Unit> {
    /**
     * Ignores the Alexa response after a device add or update report.
     */
    override fun invoke(value: AlexaResponse) {
    }
}
