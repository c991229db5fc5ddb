/*
 * Loads the device list for two accounts held by UserManager, shows a stored list at once and then
 * a list fetched from the server, and keeps device sessions, endpoints, Alexa and Google Home
 * state in step with it. refreshDeviceList drives the flow. It emits the stored devices and calls
 * fetchDevices, which pages through fetchRemainingPages. It then passes the result to
 * processDevices. For a migrated secondaryUser without a valid email, processDevices fetches
 * primaryUser's list from the EU client and merges it in reconcileDevices. After that,
 * refreshDeviceList filters the list, names unnamed devices through renameDevice and emits again.
 * Subscriptions live in two CompositeDisposables: loadDisposables holds only the per-device event
 * subscriptions made by observeDeviceContainers, disposables holds every other one, and release
 * clears both.
 */
package app.devicecontrol

import activity.ActivityStack
import activity.BaseViewModel
import app.alexa.AlexaDiscoveryClient
import app.alexa.ErrorMapper as ApiErrorParser
import app.alexa.getErrorHandler
import app.cloud.CloudClient
import app.config.AppConfig.FeatureFlags
import app.device.ModelFamily as CleanMode
import app.device.DeviceCatalog
import app.device.DeviceController
import app.device.DeviceEvent
import app.device.DeviceSessionManager
import app.device.getConnectionType
import app.api.ApiError
import app.api.ApiErrorCode
import com.dorrinia.android.cloudservice.exceptions.InvalidDeviceInfoException
import app.region.RealmRegion
import app.state.UserManager
import app.version.VersionComparator
import com.dorrinia.android.common_models.moshi.DeviceMoshi
import com.dorrinia.android.common_models.moshi.UserMoshi
import com.dorrinia.android.common_models.utils.ComparisonResult
import com.dorrinia.android.robohome.BaseApplication
import com.tesla.android.vacuum.goog.R
import device.poll.DeviceManager
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.sentry.Sentry
import io.sentry.protocol.User
import java.lang.ref.WeakReference
import retrofit2.HttpException

// The device list's JSON carries no availability fields (DeviceMoshi has neither), so every device
// reads as unknown here and the filters below keep it.
private val DeviceMoshi.isAvailable: Boolean? get() = null
private val DeviceMoshi.isOnline: Boolean? get() = null

class DeviceListPresenter : BaseViewModel() {
    /**
     * Keeps the latest list, so a late subscriber gets it at once, and observeDeviceContainers
     * reads it back through value. Each refresh emits twice: first the merged stored list, then
     * the filtered server list.
     */
    val devicesSubject = BehaviorSubject.create<List<DeviceMoshi>>()
    private val disposables = CompositeDisposable()
    private val loadDisposables = CompositeDisposable()
    var pageIndex: Int? = null
    /**
     * Held weakly; device events are dropped while this is null or its referent is gone.
     */
    var view: WeakReference<DeviceEventCallback>? = null


    /**
     * clear disposes the subscriptions but leaves both containers usable, so a later refresh can
     * add to them again.
     */
    override fun release() {
        disposables.clear()
        loadDisposables.clear()
    }

    /**
     * Stops device event forwarding only; network work held in disposables keeps running.
     */
    fun clearLoadDisposables() {
        loadDisposables.clear()
    }

    /**
     * Fetches the signed-in user from the default client, and also from the EU client when
     * primaryUser is migrated; the two requests may finish in either order.
     */
    fun subscribeUserUpdates() {
        var cloudClient = CloudClient.getInstance()

        // Success goes to saveUser, which stores the user in secondaryUser.
        val dispose = cloudClient.getCurrentUser().subscribe({
            saveUser(it)
        }, {
            handleFetchError(it)
        })
        disposables.add(dispose)

        if(UserManager.primaryUser.migrated){
            // subscribeBy on a Single takes onError first and onSuccess second, so the first
            // lambda here is the error path and the second stores the user in primaryUser.
            val dispose = CloudClient.getEuInstance().getCurrentUser().subscribeBy(
                {
                    handleFetchError(it)
                },
                {
                    UserManager.primaryUser.saveUser(it)
                }
            )
            disposables.add(dispose)
        }

    }

    /**
     * Stores the user and attaches its id and email to later Sentry events.
     */
    private fun saveUser(user: UserMoshi) {
        val userManager = UserManager.secondaryUser
        userManager.saveUser(user)

        val sentryUser = User()
        sentryUser.id = user.userId

        sentryUser.email = user.email
        Sentry.setUser(sentryUser)
    }

    /**
     * Only an ApiError carrying one of these three login codes shows the login-expired warning;
     * every other failure is dropped silently. Nothing is shown if no activity is on the stack or
     * its reference is cleared.
     */
    private fun handleFetchError(throwable: Throwable) {
        if (throwable is ApiError) {
            if (throwable.code == ApiErrorCode.INVALID_REFRESH_TOKEN || throwable.code == ApiErrorCode.INVALID_USER_ID
                || throwable.code == ApiErrorCode.NO_LOGIN_INFO) {
                val reference = ActivityStack.instance.currentActivityRef
                if (reference != null) {
                    val base = reference.get()
                    base?.showLoginExpiredWarning()
                }
            }
        }
    }


    /**
     * Runs in two stages: the locally stored devices are emitted and synced at once, then the
     * server list replaces them when the fetch finishes. Callbacks go through weakRef, so they do
     * nothing once it no longer yields this presenter.
     */
    fun refreshDeviceList() {
        val weakRef = WeakReference(this)
        val secondaryUserDevices = UserManager.secondaryUser.devices

        // Starts with secondaryUser's devices; primaryUser's devices are appended after them.
        val primaryDevices = ArrayList<DeviceMoshi>()
        if (secondaryUserDevices != null) {
            primaryDevices.addAll(secondaryUserDevices)
        }

        if (UserManager.primaryUser.migrated) {
            val primaryUser = UserManager.primaryUser

            val primaryUserDevices = primaryUser.devices
            val missingDevices = ArrayList<DeviceMoshi>()

            // Deduplicates by deviceId against secondaryUser's devices only. Example: secondary
            // {A,B} and primary {B,C} give {A,B,C}. Repeats inside primaryUser's own list are
            // kept.
            if (primaryUserDevices != null) {
                primaryUserDevices.forEach {
                    val known = primaryDevices.firstOrNull { item ->
                        item.deviceId == it.deviceId
                    }

                    if(known == null){
                        missingDevices.add(it)
                    }
                }
            }

            primaryDevices.addAll(missingDevices)
        }

        // Emitted before any network call, so the list shows stored data right away.
        devicesSubject.onNext(primaryDevices)


        val containers1 = DeviceSessionManager.instance
        // Registers sessions for the stored devices; renameDevice and observeDeviceContainers look
        // devices up in this registry.
        containers1.syncDevices(primaryDevices.toTypedArray())


        // A copy is passed because reconcileDevices clears and refills its localDevices argument;
        // the list already emitted stays unchanged.
        val disposable = fetchDevices(CloudClient.getInstance(), UserManager.secondaryUser)
            .flatMap { processDevices(this, ArrayList(primaryDevices), it) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy({ throwable ->
                if (throwable is HttpException) {
                    // Only HttpException errors are parsed. A missing email fails with
                    // NullPointerException and gets no warning here, because fetchDevices already
                    // showed it before failing.
                    val error = ApiErrorParser.toApiError(throwable)
                    if (error?.code == ApiErrorCode.INVALID_USER_ID
                        || error?.code == ApiErrorCode.INVALID_REFRESH_TOKEN
                        || error?.code == ApiErrorCode.NO_LOGIN_INFO) {
                        val reference = ActivityStack.instance.currentActivityRef
                        if (reference != null) {
                            val base = reference.get()
                            base?.showLoginExpiredWarning()
                        }
                    }
                }
            }, { devices ->
                val tempModels = if (FeatureFlags.getInstance().isNotRobohome) {
                    devices.filter {
                        DeviceCatalog.instance.getProductLine(
                            it.manufacturerId,
                            it.modelId
                        ) === CleanMode.VACUUM
                    }
                } else {
                    devices
                }
                val models = tempModels.filter {
                    it.isAvailable == null ||
                            it.isAvailable == false ||
                            (it.isAvailable == true && it.isOnline == false)
                }

                // Unnamed devices get a default name in place, on the same objects that are
                // emitted below, and one rename request is sent per device. Each successful rename
                // runs refreshDeviceList again through onDeviceRemoved.
                for (index in models.indices) {
                    val name = models[index].deviceName
                    if (name.equals("") || name == null) {
                        models[index].deviceName = BaseApplication.getInstance().resources
                            .getString(R.string.activity_device_center_default_vacuum_name)
                        // The name is set before copy, so the copy carries the default name;
                        // properties are dropped from what is sent.
                        val model = models[index].copy(properties = null)
                        weakRef.get()?.renameDevice(model)
                            ?.subscribeBy(getErrorHandler(), {})
                            ?.let { disposables.add(it) }
                    }
                }

                // Re-syncs sessions to the final list, emits it, then resubscribes event
                // forwarding for the new set.
                DeviceSessionManager.instance.syncDevices(models.toTypedArray())
                weakRef.get()?.devicesSubject?.onNext(models)
                // Must follow the onNext above, because observeDeviceContainers reads
                // devicesSubject.value.
                weakRef.get()?.observeDeviceContainers()
            })
        disposables.add(disposable)


    }

    /**
     * Chooses between the plain server list and a merge with primaryUser's list from the EU
     * client. The merge happens only when secondaryUser has no valid email and is migrated.
     * Otherwise remoteDevices is returned unchanged after the endpoint updates.
     */
    private fun processDevices(
        presenter1: DeviceListPresenter,
        localDevices: ArrayList<DeviceMoshi>,
        remoteDevices: List<DeviceMoshi>
    ): Single<List<DeviceMoshi>> {

        val currentUser: Single<List<DeviceMoshi>>
        if (!UserManager.secondaryUser.hasValidEmail() && UserManager.secondaryUser.migrated) {
            // This fetch also runs fetchDevices' side effects, such as renaming and
            // replaceDevices, for primaryUser.
            currentUser = presenter1.fetchDevices(CloudClient.getEuInstance(), UserManager.primaryUser)
                .map<List<DeviceMoshi>> { devices ->
                    reconcileDevices(remoteDevices, localDevices, devices)
                }
        } else {
            // Filter devices based on preferred region
            remoteDevices.filter {
                // A device with null properties counts as lacking the key and is kept: containsKey
                // gives null, ?: false turns it to false, and the negation gives true.
                !(it.properties?.containsKey("preferred_end_point") ?: false) }.forEach {
                    // Only devices owned by secondaryUser get LegacyRegion on the default client;
                    // devices of other owners are left alone.
                    if (it.ownerId != null && it.ownerId == UserManager.secondaryUser.userId) {
                        DeviceManager.getInstance().setPreferredEndpoint(
                            it.deviceId,
                            RealmRegion.LegacyRegion,
                            CloudClient.getInstance()
                        )
                    }
                }

            currentUser = Single.just(remoteDevices)
        }


        return currentUser
    }

    /**
     * Merges the EU list (currentUser) with the default-client list (remoteDevices) and updates
     * DeviceManager along the way. The result is remoteDevices followed by currentUser devices
     * that are absent from remoteDevices and not selected for binding. Example: remote {A,B} and
     * currentUser {B,C,D}, with D selected, give {A,B,C}.
     */
    private fun reconcileDevices(
        remoteDevices: List<DeviceMoshi>,
        localDevices: ArrayList<DeviceMoshi>,
        currentUser: List<DeviceMoshi>
    ): ArrayList<DeviceMoshi> {
        val devices2bind = ArrayList(currentUser)

        // Devices missing from the first list, selected by end point and firmware version
        val euBinds = currentUser.filter {
            // A device is selected when it is missing from remoteDevices, its properties exist
            // without "preferred_end_point", and its version compares as ASCENDING against
            // "4.0.0". A null version is compared as "4.0.0" against itself. Null properties fail
            // the == false test, unlike the ?: false checks elsewhere.
            remoteDevices.firstOrNull { item -> it.deviceId == item.deviceId } == null &&
                    it.properties?.containsKey("preferred_end_point") == false &&
                    VersionComparator.compare(it.softwareVersion ?: "4.0.0", "4.0.0") == ComparisonResult.ASCENDING
        }
        DeviceManager.getInstance().bindUserToDevices(euBinds)

        // Selected devices leave devices2bind, so they are neither marked pending nor returned.
        devices2bind.removeAll { device -> euBinds.firstOrNull { it.deviceId == device.deviceId } != null }

        // Devices on the default-client list owned by secondaryUser; the refresh, endpoint and
        // Google Home steps below act only on these.
        val listAll = remoteDevices.filter { it.ownerId != null && it.ownerId == UserManager.secondaryUser.userId }
        //  refresh ids & sync device

        val toRefreshModels = listAll.filter {
            val match = devices2bind.find { item -> item.deviceId == it.deviceId }
            match == null || !(match.properties?.containsKey("preferred_end_point") ?: false)
        }


        DeviceManager.getInstance().refreshDevices(toRefreshModels)

        // Owned devices without the key get FrankfurtRegion on the default client, where the other
        // branch of processDevices sets LegacyRegion.
        val euDeviceModels = listAll.filter { !(it.properties?.containsKey("preferred_end_point") ?: false) }

        euDeviceModels.forEach {
            DeviceManager.getInstance().setPreferredEndpoint(it.deviceId, RealmRegion.FrankfurtRegion, CloudClient.getInstance())
        }



        // Sync Google Home settings
        val googleHomeDevices = listAll.filter { device ->
            val extras = device.properties
            (extras != null) &&
                    (extras.containsKey("google_home_current_user_id") || extras.containsKey("google_home_previous_user_id") || extras.containsKey("google_home_enable"))

        }


        var deviceManager = DeviceManager.getInstance()
        for (item in googleHomeDevices) {
            deviceManager.updateGoogleHomeSettings(item.deviceId, item.properties?.get("google_home_current_user_id"),
                item.properties?.get("google_home_previous_user_id"),
                item.properties?.get("google_home_enable"))
        }



        // primaryUser's own devices from the EU list that lack the key get FrankfurtRegion on the
        // EU client.
        val cnList = devices2bind.filter {
            it.ownerId != null && it.ownerId == UserManager.primaryUser.userId && !(it.properties?.containsKey("preferred_end_point") ?: false)
        }



        cnList.forEach {
            DeviceManager.getInstance().setPreferredEndpoint(it.deviceId, RealmRegion.FrankfurtRegion, CloudClient.getEuInstance())
        }

        // Update pending devices
        DeviceManager.getInstance().pendingIds.clear()
        // pendingIds is cleared and rebuilt on every reconcile, so an id stays only while its
        // condition still holds. latestVersion comes from the EU entry and currentVersion from the
        // default-client entry with the same id. Both must be non-null, compare("4.0.0", latest)
        // must not be DESCENDING, and compare(current, latest) must be ASCENDING.
        devices2bind.forEach {
            val update = listAll.firstOrNull { item -> item.deviceId == it.deviceId}
            if (update != null) {
                val latestVersion = it.softwareVersion
                val currentVersion = update.softwareVersion
                if (latestVersion != null && currentVersion != null && VersionComparator.compare("4.0.0", latestVersion) != ComparisonResult.DESCENDING && VersionComparator.compare(currentVersion, latestVersion) == ComparisonResult.ASCENDING) {
                    DeviceManager.getInstance().pendingIds.add(it.deviceId)
                }
            }
        }


        // Cache all devices
        localDevices.clear()
        // From here localDevices starts as remoteDevices; the stored list passed in is discarded.
        localDevices.addAll(remoteDevices)

        // Devices in devices2bind that the default client does not list.
        val cachedDevices = devices2bind.filter { candidate ->
            remoteDevices.firstOrNull { item ->
                item.deviceId == candidate.deviceId
            } == null
        }


        // map is used for its per-device side effects: both users drop the id, and DeviceManager
        // records it in ids with FrankfurtRegion in endpoints. Each device is returned unchanged.
        val removedDevices = cachedDevices.map { itemB ->
            UserManager.secondaryUser.deviceIdRemoved(itemB.deviceId)
            UserManager.primaryUser.deviceIdRemoved(itemB.deviceId)

            DeviceManager.getInstance().ids.add(itemB.deviceId)

            DeviceManager.getInstance().endpoints[itemB.deviceId] = RealmRegion.FrankfurtRegion
            itemB
        }

        localDevices.addAll(removedDevices)

        return localDevices
    }

    /**
     * Fetches every page of the account's devices, filters them, hands the kept ones to the
     * account and returns them. With no email, it shows the login-expired warning and fails
     * without sending a request.
     */
    private fun fetchDevices(
        networkService: CloudClient,
        accountManager: UserManager
    ): Single<List<DeviceMoshi>> {
        val email = accountManager.email
        if (email == null) {
            val activityRef = ActivityStack.instance.currentActivityRef
            if (activityRef != null) {
                val activity = activityRef.get()
                activity?.showLoginExpiredWarning()
            }
            return Single.error(NullPointerException())
        }

        // The first request is page 0 with size 20; isLast decides whether more pages are
        // requested.
        return networkService.getDevices(email, null, 0, 20)
            .flatMap { page ->
                if (page.isLast) {
                    Single.just(page.content)
                } else {
                    fetchRemainingPages(page.totalPages.toInt(), page.content, networkService)
                }
            }
            .map { devices ->
                val finalDevices = if (FeatureFlags.getInstance().isNotRobohome) {
                    devices.filterTo(ArrayList()) {
                        DeviceCatalog.instance.getProductLine(
                            it.manufacturerId,
                            it.modelId
                        ) === CleanMode.VACUUM
                    }
                } else {
                    devices as ArrayList<DeviceMoshi>
                }
                // Devices that read as available and online are sent through unlinkDevices and
                // then removed, so they are neither stored nor returned. requireRefresh is false,
                // so this step starts no further refresh.
                val onlineDevices = finalDevices.filter {
                    it.isAvailable == true && it.isOnline == true
                }
                unlinkDevices(
                    onlineDevices,
                    false,
                    networkService,
                    accountManager
                )
                finalDevices.removeAll { device -> onlineDevices.firstOrNull { it.deviceId == device.deviceId } != null }
                val offlineDevices = finalDevices.filter {
                    it.isAvailable == null ||
                            it.isAvailable == false ||
                            (it.isAvailable == true && it.isOnline == false)
                }

                // The same default-name step as in refreshDeviceList, here for this account.
                // renameDevice needs a registered session and otherwise fails with
                // InvalidDeviceInfoException, which goes to the error handler.
                for (index in offlineDevices.indices) {
                    val name = offlineDevices[index].deviceName
                    if (name.equals("") || name == null) {
                        offlineDevices[index].deviceName = BaseApplication.getInstance()
                            .getString(R.string.activity_device_center_default_vacuum_name)
                        val dispose = renameDevice(offlineDevices[index].copy(properties = null))
                            .subscribeBy(getErrorHandler(), {})
                        disposables.add(dispose)
                    }
                }

                // The filtered list is handed to the account before being returned.
                accountManager.replaceDevices(offlineDevices)

                offlineDevices
            }
    }

    /**
     * Requests pages 1 through totalPages - 1, because page 0 was already fetched; for totalPages
     * 3 that means pages 1 and 2. flatMap runs the requests concurrently, so later pages are
     * joined in completion order, not page order. The first page is then put in front.
     */
    private fun fetchRemainingPages(
        totalPages: Int,
        initialDevices: List<DeviceMoshi>,
        networkService: CloudClient
    ): Single<List<DeviceMoshi>> {
        return Observable.range(1, totalPages - 1)
            .flatMap { page ->
                fetchPage(networkService, page)
            }
            .reduce { list1, list2 ->
                mergeLists(list1, list2)
            }
            .flatMapSingle { devices ->
                mergeFirstPage(initialDevices, devices)
            }
    }

    /**
     * The account is chosen by the identity of the client instance.
     */
    private fun fetchPage(
        networkService: CloudClient,
        page: Int
    ): Observable<List<DeviceMoshi>> {
        // The email comes from the primary user on the EU client and from the secondary user
        // otherwise. The !! throws if it is null.
        val accountManager = if (networkService === CloudClient.getEuInstance()) UserManager.primaryUser else UserManager.secondaryUser
        return networkService.getDevices(
            accountManager.email!!,
            null,
            page,
            20
        )
            .flatMap { Single.just(it.content) }
            .toObservable()
    }

    /**
     * Returns a new list holding list1's items, then list2's; neither input is changed.
     */
    private fun mergeLists(list1: List<DeviceMoshi>, list2: List<DeviceMoshi>): List<DeviceMoshi> {
        val mergedList = mutableListOf<DeviceMoshi>()
        mergedList.addAll(list1)
        mergedList.addAll(list2)
        return mergedList
    }

    /**
     * Wrapped in a Single so it can serve flatMapSingle; first-page devices come first.
     */
    private fun mergeFirstPage(
        initialDevices: List<DeviceMoshi>,
        remainingDevices: List<DeviceMoshi>
    ): Single<List<DeviceMoshi>> {
        val allDevices = mutableListOf<DeviceMoshi>()
        allDevices.addAll(initialDevices)
        allDevices.addAll(remainingDevices)
        return Single.just(allDevices)
    }

    /**
     * On the io scheduler, exchanges the stored token for an access token, then sends a delete
     * report for the device. On success, saveAlexaToken runs only when secondaryUser owns the
     * device. Errors go to getErrorHandler.
     */
    private fun linkAlexaDevice(
        presenter: DeviceListPresenter,
        moshi: DeviceMoshi
    ) {
        // observeOn moves both client calls below off the subscribing thread.
        val disposable = Single.just<String>(moshi.properties?.get("alexa_refreash_token"))
            .observeOn(Schedulers.io())
            .map { tokenValue ->
                AlexaDiscoveryClient.requestAccessToken(tokenValue)
            }.map {
                AlexaDiscoveryClient.sendDeleteReport(moshi.deviceId)
            }
            .subscribeBy(getErrorHandler(), {
                if (matchesCurrentUser(moshi)) {
                    saveAlexaToken(presenter, moshi.deviceId)
                }
            })
        presenter.disposables.add(disposable)
    }

    /**
     * Sends updateDeviceProperty for the device with that property name; the result is ignored
     * except for errors.
     */
    private fun saveAlexaToken(
        presenter: DeviceListPresenter,
        deviceId: String
    ) {
        val dispose = CloudClient.getInstance().updateDeviceProperty(deviceId, "alexa_refreash_token")
            .subscribeBy(getErrorHandler(), {})
        presenter.disposables.add(dispose)
    }

    /**
     * Null ids never match, even when both are null.
     */
    private fun matchesCurrentUser(moshi: DeviceMoshi): Boolean {
        val userId = UserManager.secondaryUser.userId
        return userId != null && moshi.ownerId != null
                && userId == moshi.ownerId
    }

    /**
     * Starts the Alexa step on its own, outside the returned stream, and returns the bind request.
     * The !! relies on the caller having checked userId, as unlinkDevices does.
     */
    private fun unlinkDevice(networkService: CloudClient,
                             accountManager: UserManager,
                             presenter: DeviceListPresenter,
                             it: DeviceMoshi): Observable<*> {
        presenter.linkAlexaDevice(presenter, it)
        return networkService.bindDeviceUser(it.deviceId, accountManager.userId!!).toObservable()
    }



    /**
     * Returns at once when the account has no id, an empty id, or no devices.
     */
    private fun unlinkDevices(
        devices: List<DeviceMoshi>,
        requireRefresh: Boolean,
        networkService: CloudClient,
        accountManager: UserManager,
    ) {
        if(accountManager.userId == null || accountManager.userId!!.isEmpty())
            return

        if(devices.isEmpty()){
            return
        }

        val presenter: DeviceListPresenter = this
        // All binds run concurrently, and toList waits for every one. Any failure goes to the
        // error handler and skips the refresh. fetchDevices passes false, so binding never starts
        // another refresh by itself.
        val dispose = Observable.fromIterable(devices).flatMap {
            unlinkDevice(networkService, accountManager, presenter, it)

        }.toList().subscribeBy(getErrorHandler(), {
            if (requireRefresh) {

                presenter.refreshDeviceList()
            }
        })

        disposables.add(dispose)
    }

    /**
     * Token and id come from the session's device, and the name from the passed model, which must
     * be non-null. The method completes at once when the token or id is null or empty. Otherwise,
     * on io, it gets an access token and sends an add-or-update report.
     */
    private fun syncAlexaToken(container: DeviceController, moshi: DeviceMoshi): Completable {
        val alexaValue = container.device.properties?.get("alexa_refreash_token")
        val deviceId = container.device.deviceId
        return if (alexaValue.isNullOrEmpty() || deviceId.isNullOrEmpty()) {
            Completable.complete()
        } else {
            Single.just(alexaValue)
                .observeOn(Schedulers.io())
                .map { tokenValue ->
                    AlexaDiscoveryClient.requestAccessToken(tokenValue)
                }
                .map {
                    AlexaDiscoveryClient.sendAddOrUpdateReport(deviceId, moshi.deviceName!!)
                }
                .ignoreElement()
        }
    }

    /**
     * Updates the session's device with the server response and starts a full refreshDeviceList;
     * the returned Completable is already complete and carries no work.
     */
    private fun onDeviceRemoved(model: DeviceMoshi, presenter: DeviceListPresenter, it: DeviceMoshi): Completable{
        val sessionRef = DeviceSessionManager.instance.findDeviceRef(model)
        if (sessionRef != null) {
            val sessionManager = sessionRef.get()
            sessionManager?.updateDeviceInfo(it)
        }
        presenter.refreshDeviceList()
        return Completable.complete()
    }

    /**
     * The third argument is not used. Any error from the Alexa sync becomes completion, so this
     * step never fails the rename.
     */
    private fun syncAlexaDevice(
        container: DeviceController,
        model: DeviceMoshi,
        it: Completable
    ): Single<Completable> {
        return syncAlexaToken(container, model).onErrorComplete().toSingleDefault(Completable.complete())
    }

    /**
     * Skipped for new-gen devices and when secondaryUser has a valid email. Otherwise the same
     * update goes to the EU client, and any error there is swallowed.
     */
    private fun updateDeviceOnServer(
        container: DeviceController,
        model: DeviceMoshi,
        it: Completable
    ): Single<Completable> {
        return if (container.isNewGenDevice || UserManager.secondaryUser.hasValidEmail()) {
            Single.just(Completable.complete())
        } else {
            CloudClient.getEuInstance()
                .updateDevice(model.deviceId, model.copy(manufacturerId = null, modelId = null))
                .map {
                    Completable.complete()
                }
                .onErrorResumeNext { _: Throwable ->
                    Single.just(Completable.complete())
                }
        }
    }

    /**
     * Fails with InvalidDeviceInfoException when no session is found or its reference is cleared.
     * The steps run in order: update through the session's connection type, update the session and
     * refresh, Alexa sync, then EU update. Only errors from the first two steps reach the
     * subscriber; the chain otherwise ends with Completable.complete().
     */
    fun renameDevice(model: DeviceMoshi): Single<Completable> {
        val sessionRef = DeviceSessionManager.instance.findDeviceRef(model)
        val container = sessionRef?.get() ?: return Single.error(InvalidDeviceInfoException())

        // manufacturerId and modelId are nulled in what is sent; the rest of model goes as given.
        return container.getConnectionType()
            .updateDevice(model.deviceId, model.copy(manufacturerId = null, modelId = null))
            .map { moshi ->
                onDeviceRemoved(model, this, moshi)
            }.flatMap { b ->
                syncAlexaDevice(container, model, b)
            }
            .flatMap { b ->
                updateDeviceOnServer(container, model, b)
            }
    }

    /**
     * Rebuilds event forwarding for the current list. Clearing first keeps a device from being
     * subscribed twice across refreshes. Does nothing before the first emission.
     */
    private fun observeDeviceContainers() {
        loadDisposables.clear()

        val devices: List<DeviceMoshi>? = devicesSubject.value
        if (devices == null) {
            return
        }

        for (item in devices) {
            val sessionManager=  DeviceSessionManager.instance.findDeviceRef(item)
                ?: continue
            val container = sessionManager.get()
            val cacheData = container?.deviceStore
            val deviceEventSubject = cacheData?.deviceEventPublishSubject
            // Devices without a session, a live controller or a store are skipped without a
            // subscription.
            if (deviceEventSubject == null) {
                continue
            }
            // The empty onError ends that device's forwarding silently; events reach the view only
            // while it is set and alive.
            val dispose = deviceEventSubject.subscribeBy(
                onError = {
                },
                onNext = { event: DeviceEvent ->
                    view?.get()?.onEventReceived(event)
                })
            loadDisposables.add(dispose)
        }
    }
}
