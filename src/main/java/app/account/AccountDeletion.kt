package app.account

import activity.BaseViewModel
import app.cloud.CloudClient
import app.data.RealmProvider
import app.logging.Logger
import app.map.UserRealm
import app.region.RealmRegion
import app.state.UserManager
import io.realm.Realm
import push.PushManagerImpl
import io.reactivex.Single
import io.reactivex.SingleSource
import okhttp3.ResponseBody

public class AccountDeletion public constructor() : BaseViewModel() {
    public override fun onCleanup() {
    }

    /**
     * Runs after the profile fetch for accountId and always returns that same response, whether or
     * not a local row was found or the database step threw.
     */
    private fun deleteLocalUserData(accountId: String, response: ResponseBody): ResponseBody {
        PushManagerImpl.instance.unregister()
        UserManager.instances.secondaryUser().clearRetainedAccount()
        var region2: Realm? = null
        try {
            region2 = RealmProvider.Companion.instance().getRealm(RealmRegion.LegacyRegion.LEGACY)
            (region2.v1(UserRealm::class.java).c("id", accountId).e() as UserRealm?)?.let {
                region2.a()
                it.B0()
                region2.q()
            }
        } catch (ex: Exception) {
            // Failures are only logged, so account deletion carries on even if the local record
            // remains.
            Logger.error("failed to delete user data from db")
        } finally {
            // region2 is still null only when getRealm threw; otherwise this block always closes
            // it.
            region2?.let {
                if (region2.x0()) region2.b()
                region2.close()
            }
        }
        return response
    }

    /**
     * The error is dropped and the original response is passed on, so a failed regional lookup
     * does not fail deletion.
     */
    private fun fallbackResponse(response: ResponseBody, thowable: Throwable): SingleSource<ResponseBody> = Single.just(response)

    private fun handleDeleteResponse(response: ResponseBody): SingleSource<ResponseBody> {
        // Regional cleanup runs only when the secondary user has no valid email and is migrated;
        // every other case yields the response unchanged.
        return if (!UserManager.instances.secondaryUser().hasValidEmail() && UserManager.instances.secondaryUser().isMigrated()) {
            // Without a primary user id there is nothing to look up, so the original response is
            // returned as is.
            val accountId = UserManager.instances.primaryUser().getUserId() ?: return Single.just(response)
            CloudClient.COMPANION.euInstance().getUserProfile(accountId).map {
                    deleteEuUserData(accountId, response, it)
                }.onErrorResumeNext { e: Throwable -> fallbackResponse(response, e) }

        } else {
            Single.just(response)
        }
    }

    /**
     * Same steps as deleteLocalUserData but against the FRANKFURT region and the primary user;
     * always returns response.
     */
    private fun deleteEuUserData(euAccountId: String, response: ResponseBody, accountResponse: ResponseBody): ResponseBody {
        UserManager.instances.primaryUser().clearRetainedAccount()
        var region: Realm? = null

        try {
            region = RealmProvider.Companion.instance().getRealm(RealmRegion.FrankfurtRegion.FRANKFURT)
            if (region != null) (region.v1(UserRealm::class.java).c("id", euAccountId).e() as UserRealm?)?.let {
                region.a()
                it.B0()
                region.q()
            }
        } catch (ex: Exception) {
            Logger.error("failed to delete user data from db")
        } finally {
            region?.let {
                if (region.x0()) region.b()
                region.close()
            }
        }
        return response
    }

    /**
     * Order: remote profile fetch, then local cleanup, then the conditional regional step.
     */
    public fun deleteAccount(accountId: String): Single<ResponseBody> {
        return CloudClient.COMPANION.instance().getUserProfile(accountId).map {
                deleteLocalUserData(accountId, it)
            }.flatMap {
                handleDeleteResponse(it)
            }
    }


}
