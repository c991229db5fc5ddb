/*
 * Backs a device status screen: it holds a weak reference to a DeviceController and exposes Rx
 * pipelines for saving device info, reading supply wear and removing the current user from the
 * device. attachContainer must be called first, since most other members read the controller
 * through containerRef and return false, null or an error when it is absent or collected.
 * updateDeviceInfo chains a server update, a fresh fetch, local cache updates, an optional Alexa
 * report and a legacy mirror write, while startResetFlow clears Google Home properties and Alexa
 * state before removing the user. The choice between primary and secondary users depends on
 * isNewGenDevice and the secondary user's migrated flag, and the user-removal subscription is held
 * in disposables until release clears it.
 */
package app.wear

import activity.BaseViewModel
import app.alexa.AlexaDiscoveryClient
import app.alexa.ConfigRegistry
import app.cloud.CloudClient as NetworkService
import app.device.DeviceController
import app.device.DeviceSessionManager
import app.device.getConnectionType as getNetworkService
import com.dorrinia.android.cloudservice.exceptions.InvalidAuthInfoException
import com.dorrinia.android.cloudservice.exceptions.InvalidDeviceInfoException
import app.config.AppConfig.FeatureFlags
import app.model.DeviceState
import app.state.UserManager
import app.version.VersionComparator
import com.dorrinia.android.common_models.moshi.DeviceMoshi
import com.dorrinia.android.common_models.moshi.SupplyCategoryMoshi
import com.dorrinia.android.common_models.moshi.SupplyDetailMoshi
import com.dorrinia.android.common_models.moshi.SupplyMoshi
import com.dorrinia.android.common_models.moshi.SupplyStatMoshi
import com.dorrinia.android.common_models.moshi.SupplyType
import com.dorrinia.android.common_models.utils.ComparisonResult
import com.tesla.android.vacuum.goog.R
import io.reactivex.Completable
import io.reactivex.CompletableObserver
import io.reactivex.CompletableSource
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.lang.ref.WeakReference

class WearStatusPresenter : BaseViewModel() {
    /**
     * Held weakly so the presenter does not keep the controller alive; every read goes through
     * get() and must cope with a cleared reference.
     */
    var containerRef: WeakReference<DeviceController>? = null
        private set
    /**
     * Set from the controller in attachContainer and replaced by onDeviceInfoLoaded;
     * startResetFlow needs its deviceId.
     */
    var deviceInfo: DeviceMoshi? = null
        private set
    private var finished: Boolean = false
    /**
     * Holds the user-removal subscription from resetDeviceAndSubscribe so that release can dispose
     * it.
     */
    private val disposables = CompositeDisposable()

    /**
     * Reads the token property and the device id from the attached controller's device rather than
     * from deviceInfo, and sends nothing if either is null or empty. Otherwise, on the computation
     * scheduler, it requests an access token and then sends an add-or-update report with
     * deviceInfo's name. A null name throws inside map, and the Completable errors.
     */
    private fun maybeRefreshAlexaToken(it: WearStatusPresenter, deviceInfo: DeviceMoshi): Completable {
        val lwa = it.containerRef?.get()?.device?.properties?.get("alexa_refreash_token")
        val alexaDeviceId = it.containerRef?.get()?.device?.deviceId;

        if (lwa == null || lwa.isEmpty() || alexaDeviceId == null || alexaDeviceId.isEmpty()) return Completable.complete()

        return Single.just(lwa)
                .subscribeOn(Schedulers.computation())
                .map { AlexaDiscoveryClient.requestAccessToken(it) }
                .map { AlexaDiscoveryClient.sendAddOrUpdateReport(alexaDeviceId, deviceInfo.deviceName!!) }
                .ignoreElement()
    }

    /**
     * Shows progress on the controller, then fetches the latest device info for the id; nothing in
     * this chain hides the progress again.
     */
    private fun queryDeviceStatus(it: DeviceController, deviceInfo: DeviceMoshi) = run {
        it.showProgress()
        it.getNetworkService().getDeviceInfo(deviceInfo.deviceId)
    }

    /**
     * Stores the loaded device in this presenter, the controller, the user picked by userManager
     * and the session manager. It then emits the device's name, or an empty string when the name
     * is null or empty.
     */
    private fun onDeviceInfoLoaded(it: WearStatusPresenter, deviceInfo: DeviceMoshi) = let {
        it.deviceInfo = deviceInfo
        containerRef?.get()?.updateDeviceModel(deviceInfo)
        userManager().updateDevice(deviceInfo)
        DeviceSessionManager.getInstance().updateDevice(deviceInfo)
        if (deviceInfo.deviceName.isNullOrEmpty()) {
            Single.just<String>("")
        } else {
            Single.just<String>(deviceInfo.deviceName!!)
        }
    }

    /**
     * Runs the Alexa report and drops any error it raises, so the chain always continues with
     * name.
     */
    private fun loadAfterToken(it: WearStatusPresenter, deviceInfo: DeviceMoshi, name: String) = let {
        maybeRefreshAlexaToken(it, deviceInfo).onErrorComplete().toSingleDefault(name)
    }

    /**
     * New-gen devices and migrated secondary users skip the extra write. For the others, the
     * device without created and lastUpdated is also written through the shared NetworkService
     * instance, and the response is stored on the primary user. A failure is ignored, and result
     * is still emitted.
     */
    private fun updateDeviceIfOnline(it: DeviceController, deviceInfo: DeviceMoshi, result: String): Single<String> {
        if (it.isNewGenDevice() || UserManager.secondaryUser.migrated) {
            return Single.just<String>(result)
        }

        return NetworkService.getInstance().updateDevice(deviceInfo.deviceId, deviceInfo.copy(created = null, lastUpdated = null))
                .flatMap {
                    UserManager.primaryUser.updateDevice(it)
                    Single.just(result)
                }
                .onErrorResumeNext { _: Throwable -> Single.just(result) }
    }

    /**
     * Sends an Alexa delete report for deviceId when the controller's device has a non-empty token
     * property; with no token it completes at once.
     */
    private fun fetchRefreshToken(deviceController: DeviceController, deviceId: String) = let {
        val lwa = deviceController.device.properties?.get("alexa_refreash_token")
        if (lwa == null || lwa.isEmpty()) {
            Completable.complete()
        } else {
            Single.just(lwa)
                    .subscribeOn(Schedulers.computation())
                    .map { AlexaDiscoveryClient.requestAccessToken(it) }
                    .map { AlexaDiscoveryClient.sendDeleteReport(deviceId) }.ignoreElement()
        }
    }

    /**
     * Removes userId from the device. For legacy devices of an unmigrated secondary user with a
     * known primary id, it also removes the primary user through the shared NetworkService
     * instance and ignores that second call's errors. On success the device is dropped from
     * DeviceSessionManager before observer completes; a failure of the first removal goes to
     * observer.onError.
     */
    private fun resetDeviceAndSubscribe(deviceController: DeviceController, deviceId: String, userId: String, it: WearStatusPresenter, observer: CompletableObserver) {
        deviceController.showProgress()
        val d = deviceController.getNetworkService().removeDeviceUser(deviceId, userId)
                .flatMap {
                    val primaryUserId = UserManager.primaryUser.userId

                    if (deviceController.isNewGenDevice() || UserManager.secondaryUser.migrated ||
                            primaryUserId == null) {
                        Single.just(it)
                    } else {
                        NetworkService.getInstance().removeDeviceUser(deviceId, primaryUserId)
                                .map { _ -> it }.onErrorResumeNext { _: Throwable -> Single.just(it) }
                    }
                }
                .subscribeBy(
                        onError = { observer.onError(it) },
                        onSuccess = {
                            DeviceSessionManager.getInstance().removeDevice(deviceId)
                            observer.onComplete()
                        })

        // Kept so release can dispose the removal if the screen goes away before it finishes.
        it.disposables.add(d)
    }

    /**
     * New-gen devices belong to the primary user; every other case, including a missing
     * controller, uses the secondary user.
     */
    private fun userManager(): UserManager {
        return if (containerRef?.get()?.isNewGenDevice() == true) {
            UserManager.primaryUser
        } else {
            UserManager.secondaryUser
        }
    }

    /**
     * The flag is set even when the controller is already gone, so isFinished still reflects the
     * request.
     */
    fun markFinished() {
        containerRef?.get()?.finish()
        finished = true
    }

    /**
     * Each missing precondition yields an erroring Completable instead of a thrown exception.
     */
    fun startResetFlow(): Completable {
        val deviceController = containerRef?.get() ?: return Completable.error(NullPointerException())

        val deviceId = deviceInfo?.deviceId ?: return Completable.error(NullPointerException())

        val userId = userManager().userId ?: return Completable.error(InvalidAuthInfoException())

        // onErrorComplete covers both the property reset and the Alexa delete, so failures there
        // never block the user removal. The removal runs only once this Completable is subscribed,
        // because CompletableSource defers it until then.
        return propertyHandler(deviceController, deviceId, userId, deviceController.getNetworkService())
                .andThen(fetchRefreshToken(deviceController, deviceId))
                .onErrorComplete()
                .andThen(CompletableSource { observer -> resetDeviceAndSubscribe(deviceController, deviceId, userId, this, observer) })
    }

    /**
     * Errors with InvalidDeviceInfoException when no controller is attached; otherwise maps the
     * stats through buildSupplyList, which also caches the list on the controller.
     */
    fun getSupplyMoshis(deviceId: String): Single<List<SupplyMoshi>> {
        return (containerRef?.get()?.getNetworkService()?.getSupplyStats(deviceId)
                ?.map { buildSupplyList(this, it) } ?: Single.error<List<SupplyMoshi>>(InvalidDeviceInfoException()))
    }

    /**
     * Returns false when neither the cached nor the device firmware version is known. A missing
     * configured minimum is compared as an empty string, and the result is true unless
     * VersionComparator reports ASCENDING.
     */
    val isBelowMinimumFirmware: Boolean get() {
        val device = containerRef?.get()

        // prefer the cached firmware version, fall back to the device's
        val currentFirmware = device?.cacheData?.currentFirmwareVersion ?:
                device?.device?.softwareVersion ?: return false

        val minimumFirmware = ConfigRegistry.getInstance().minimumFirmware ?: ""

        val result = VersionComparator.compare(currentFirmware, minimumFirmware)

        return result != ComparisonResult.ASCENDING
    }

    fun getSupplyWarningText(): Int? {
        var text: Int? = null
        if (containerRef?.get()?.cacheData?.supplyMoshis != null) {
            containerRef?.get()?.cacheData?.supplyMoshis!!.forEach{
                // Works in whole hours through integer division and flags a supply whose remaining
                // hours are at most 30% of its duration. Example: a duration of 150 h with 120.9 h
                // of use truncates to 120 h, remaining 30 <= 45, so the warning applies. The
                // defaults with 100 ms of use give 150 > 45 and no warning. The last supply
                // checked decides the text.
                if ((it.supply.duration / (1000 * 60 * 60) - it.supply.usageTime / (1000 * 60 * 60))
                        .toDouble() <= (it.supply.duration / (1000 * 60 * 60) * 0.3)) {
                    text = supplyStatusText(it.supply.name)
                }
            }
        }
        return text
    }

    /**
     * Same check as isBelowMinimumFirmware, made against the configured recommended version.
     */
    val isBelowRecommendedFirmware: Boolean get() {
        val device = containerRef?.get()

        // prefer the cached firmware version, fall back to the device's
        val currentFirmware = device?.cacheData?.currentFirmwareVersion ?:
                device?.device?.softwareVersion ?: return false

        val minimumFirmware = ConfigRegistry.getInstance().recommendedFirmware ?: ""

        val result = VersionComparator.compare(currentFirmware, minimumFirmware)

        return result != ComparisonResult.ASCENDING
    }

    /**
     * Same check against the configured stable version.
     */
    val isBelowStableFirmware: Boolean get() {
        val device = containerRef?.get()

        // prefer the cached firmware version, fall back to the device's
        val currentFirmware = device?.cacheData?.currentFirmwareVersion ?:
                device?.device?.softwareVersion ?: return false

        val minimumFirmware = ConfigRegistry.getInstance().stableFirmware ?: ""

        val result = VersionComparator.compare(currentFirmware, minimumFirmware)

        return result != ComparisonResult.ASCENDING
    }

    /**
     * Same check against the configured beta version.
     */
    val isBelowBetaFirmware: Boolean get() {
        val device = containerRef?.get()

        // prefer the cached firmware version, fall back to the device's
        val currentFirmware = device?.cacheData?.currentFirmwareVersion ?:
                device?.device?.softwareVersion ?: return false

        val minimumFirmware = ConfigRegistry.getInstance().betaFirmware ?: ""

        val result = VersionComparator.compare(currentFirmware, minimumFirmware)

        return result != ComparisonResult.ASCENDING
    }

    /**
     * Same check against the configured alpha version.
     */
    val isBelowAlphaFirmware: Boolean get() {
        val device = containerRef?.get()

        // prefer the cached firmware version, fall back to the device's
        val currentFirmware = device?.cacheData?.currentFirmwareVersion ?:
                device?.device?.softwareVersion ?: return false

        val minimumFirmware = ConfigRegistry.getInstance().alphaFirmware ?: ""

        val result = VersionComparator.compare(currentFirmware, minimumFirmware)

        return result != ComparisonResult.ASCENDING
    }

    /**
     * A non-empty stat list must hold at least three entries, which are reordered as indices 0, 2,
     * 1. An empty list yields FILTER 150 h, BRUSHBAR 300 h and SIDEBRUSH 200 h, each with 100 ms
     * of use, in the same id order 0, 2, 1.
     */
    private fun allSupplyTypes(containerRef: WeakReference<DeviceController>?, wearStatusPresenter: WearStatusPresenter, it: SupplyStatMoshi): MutableList<SupplyMoshi> {
        val retVal = arrayListOf<SupplyMoshi>()
        if (it.stat.isNotEmpty()) {
            retVal.add(it.stat[0])
            retVal.add(it.stat[2])
            retVal.add(it.stat[1])
        } else {
            // defaults used when the server reports no supplies

            val tmp1 = SupplyMoshi(
                    category = SupplyCategoryMoshi(categoryId = 0, categoryName = "FILTER"),
                    supply = SupplyDetailMoshi(supplyId = 0,
                            name = "FILTER",
                            duration = (1000L /*second*/ * 60L /*min*/ * 60L /*hour*/) * 150L /* h */,
                            usageTime = 100L,
                            created = "2017-08-04T03:06:59.684+0000"))


            val tmp2 = SupplyMoshi(
                    category = SupplyCategoryMoshi(categoryId = 2, categoryName = "BRUSHBAR"),
                    supply = SupplyDetailMoshi(supplyId = 2,
                            name = "BRUSHBAR",
                            duration = (1000L /*second*/ * 60L /*min*/ * 60L /*hour*/) * 300L /* h */,
                            usageTime = 100L,
                            created = "2017-08-07T07:06:58.269+0000"))

            val tmp3 = SupplyMoshi(
                    category = SupplyCategoryMoshi(categoryId = 1, categoryName = "SIDEBRUSH"),
                    supply = SupplyDetailMoshi(supplyId = 1,
                            name = "SIDEBRUSH",
                            duration = (1000L /*second*/ * 60L /*min*/ * 60L /*hour*/) * 200L /* h */,
                            usageTime = 100L,
                            created = "2017-11-10T07:04:04.126+0000"))


            retVal.add(tmp1)
            retVal.add(tmp2)
            retVal.add(tmp3)
        }

        // Cached on the controller so getSupplyWarningText can read it later.
        containerRef?.get()?.cacheData?.supplyMoshis = retVal

        return retVal
    }

    private fun buildSupplyList(it: WearStatusPresenter, stat: SupplyStatMoshi) = let {
        allSupplyTypes(it.containerRef, it, stat)
    }

    /**
     * Matches names against SupplyType raw values. An unknown name gives null, and in
     * getSupplyWarningText that null replaces any earlier match.
     */
    private fun supplyStatusText(supplyName: String): Int? {
        return when {
            supplyName == (SupplyType.SIDEBRUSH.rawValue) ->
                R.string.activity_consumable_status_text_side_brush
            supplyName == (SupplyType.BRUSHBAR.rawValue) ->
                R.string.activity_consumable_status_text_brush_bar
            supplyName == (SupplyType.FILTER.rawValue) ->
                R.string.activity_consumable_status_text_filter
            else -> null
        }
    }

    /**
     * Only the default device has its Google Home properties reset. The previous-user property
     * gets the lowercased userId and enable is set to false, then the current-user property is
     * updated. Any error completes silently.
     */
    private fun propertyHandler(container: DeviceController, deviceId: String, userId: String, networkService: NetworkService): Completable {
        if (!container.isDefaultDevice()) return Completable.complete()

        return networkService.updateDeviceProperties(deviceId, DeviceMoshi(deviceId = deviceId, properties = mapOf(Pair("google_home_previous_user_id", userId.lowercase()),
                        Pair("google_home_enable", "false"))))
                .flatMap {
                    // no matter what user name is, it just reset current user id only...
                    networkService.updateDeviceProperty(deviceId, "google_home_current_user_id")
                }
                .flatMapCompletable {
                    Completable.complete()
                }
                .onErrorComplete()
    }

    /**
     * Writes d to the server without created and lastUpdated, fetches the stored device, caches it
     * and takes its name, sends the Alexa report, then runs the legacy mirror write. The later
     * steps use the caller's d, not the fetched copy.
     */
    fun updateDeviceInfo(d: DeviceMoshi?): Single<String> {
        val deviceController = containerRef?.get() ?: return Single.error(InvalidDeviceInfoException())
        if (d == null) return Single.error(InvalidDeviceInfoException())

        return deviceController.getNetworkService().updateDevice(d.deviceId, d.copy(created = null, lastUpdated = null)).flatMap {
            queryDeviceStatus(deviceController, it)
        }.flatMap {
            onDeviceInfoLoaded(this, it)
        }.flatMap {
            loadAfterToken(this, d, it)
        }.flatMap {
            updateDeviceIfOnline(deviceController, d, it)
        }
    }

    /**
     * deviceInfo is a snapshot of the controller's device at attach time, and is null if the
     * reference is already cleared.
     */
    fun attachContainer(container: WeakReference<DeviceController>) {
        containerRef = container

        deviceInfo = containerRef?.get()?.device
    }

    /**
     * Value currently held by the controller's stateSubject; null without a controller or when the
     * subject holds no value.
     */
    val wearStatus: DeviceState? get() {
        return containerRef?.get()?.stateSubject?.value
    }

    val isFinished: Boolean get() {
        return finished
    }


    /**
     * True only when the controller reports a compatible model and the feature flags report
     * needsCompatFix.
     */
    fun isGoogleLinked(): Boolean {
        return containerRef?.get()?.isCompatibleModel() == true && FeatureFlags.getLazyInstance().needsCompatFix()
    }

    /**
     * Reads the device's isTrial flag; false when the controller or its device is missing.
     */
    val isDeviceReady: Boolean get() {
        return containerRef?.get()?.device?.isTrial == true
    }

    /**
     * Clears rather than disposes the composite, so it can still accept later subscriptions.
     */
    override fun release() {
        disposables.clear()
    }

    /**
     * Does nothing when the controller is gone.
     */
    fun hideProgress() {
        containerRef?.get()?.hideProgress()
    }
}
