/*
 * Runs two Singles in sequence for an emitter. The second request is built by nestedRequest only
 * after cloudRequest succeeds, and its value, not the first one's, reaches the emitter. An error
 * from either request goes to emitter.onError. Both subscriptions are added to cloud.disposables,
 * but invoke returns only the first.
 */
package app.cloud

import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.disposables.Disposable

internal class EmitterLambda(
    private val cloudRequest: Single<Any>,
    private val nestedRequest: () -> Single<Any>,
    private val cloud: CloudClient,
) : (SingleEmitter<Any>) -> Disposable {

    override fun invoke(emitter: SingleEmitter<Any>): Disposable {
        val nestedCloudRequest = cloudRequest.subscribe(
            { nestedCloudResponse -> forwardResponse(nestedRequest, emitter, cloud, nestedCloudResponse) },
            { cloudRequestError -> emitSubscribeError(emitter, cloudRequestError) }
        )
        cloud.disposables.add(nestedCloudRequest)
        return nestedCloudRequest
    }

    private fun forwardResponse(
        nestedRequest: () -> Single<Any>,
        emitter: SingleEmitter<Any>,
        cloud: CloudClient,
        callback: Any?
    ) {
        // The factory runs here, so a new nested Single is created for each successful first
        // response.
        val createdNestedRequest = nestedRequest.invoke()
        cloud.disposables.add(
            createdNestedRequest.subscribe(
                { nestedCloudResponse -> emitNext(emitter, nestedCloudResponse) },
                { cloudRequestError -> emitResponseError(emitter, cloudRequestError) }
            )
        )
    }

    private fun emitNext(emitter: SingleEmitter<Any>, response: Any) {
        emitter.onSuccess(response)
    }

    private fun emitResponseError(emitter: SingleEmitter<Any>, cloudRequestError: Throwable?) {
        emitter.onError(cloudRequestError!!)
    }

    private fun emitSubscribeError(emitter: SingleEmitter<Any>, cloudRequestError: Throwable?) {
        emitter.onError(cloudRequestError!!)
    }
}
