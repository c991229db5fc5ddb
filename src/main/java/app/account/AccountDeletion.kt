/*
 * Deletes a user's account data in one reactive chain. It first fetches the profile from the
 * default cloud instance and removes the matching local user record and the retained account.
 * Then, for a migrated secondary user without a valid email, it fetches the profile from the EU
 * instance and deletes the record from the Frankfurt realm. Both database deletions log and
 * swallow their errors and pass the first profile response through. The Single therefore emits
 * that body whenever the first fetch succeeds.
 */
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
import okhttp3.ResponseBody
import io.reactivex.SingleSource

public class AccountDeletion public constructor() : BaseViewModel() {
    public override fun release() {
    }

    /**
     * Push unregistration and clearing the secondary user's retained account run before the
     * database work, so they happen even if opening the realm fails. The body is returned
     * unchanged so this fits inside map.
     */
    private fun deleteLocalUserData(accountId: String, response: ResponseBody): ResponseBody {
        PushManagerImpl.unregister()
        UserManager.secondaryUser.clearRetainedAccount()
        var region2: Realm? = null
        try {
            region2 = RealmProvider.instance.getRealm(RealmRegion.LegacyRegion)
            region2.where(UserRealm::class.java).equalTo("id", accountId).findFirst()?.let {
                region2.beginTransaction()
                it.deleteFromRealm()
                region2.commitTransaction()
            }
        } catch (ex: Exception) {
            Logger.error("failed to delete user data from db")
        } finally {
            region2?.let {
                // If an exception struck between begin and commit, the transaction is still open
                // and must be cancelled before the realm is closed.
                if (region2.isInTransaction) region2.cancelTransaction()
                region2.close()
            }
        }
        return response
    }

    /**
     * The throwable is ignored, so any EU-side failure still emits the original response.
     */
    private fun fallbackResponse(response: ResponseBody, thowable: Throwable): SingleSource<ResponseBody> = Single.just(response)

    private fun handleDeleteResponse(response: ResponseBody): SingleSource<ResponseBody> {
        // EU cleanup runs only when the secondary user lacks a valid email and has migrated; every
        // other case passes the response straight through.
        return if (!UserManager.secondaryUser.hasValidEmail() && UserManager.secondaryUser.migrated) {
            // Without a primary user id the EU step is skipped entirely.
            val accountId = UserManager.primaryUser.userId ?: return Single.just(response)
            CloudClient.getEuInstance().getUserProfile(accountId).map {
                    deleteEuUserData(accountId, response, it)
                }.onErrorResumeNext { e: Throwable -> fallbackResponse(response, e) }

        } else {
            Single.just(response)
        }
    }

    /**
     * Clears the primary user's retained account, then deletes the user record from the Frankfurt
     * realm, with the same cancel-then-close cleanup as the local deletion.
     */
    private fun deleteEuUserData(euAccountId: String, response: ResponseBody, accountResponse: ResponseBody): ResponseBody {
        UserManager.primaryUser.clearRetainedAccount()
        var region: Realm? = null

        try {
            region = RealmProvider.instance.getRealm(RealmRegion.FrankfurtRegion)
            if (region != null) region.where(UserRealm::class.java).equalTo("id", euAccountId).findFirst()?.let {
                region.beginTransaction()
                it.deleteFromRealm()
                region.commitTransaction()
            }
        } catch (ex: Exception) {
            Logger.error("failed to delete user data from db")
        } finally {
            region?.let {
                if (region.isInTransaction) region.cancelTransaction()
                region.close()
            }
        }
        return response
    }

    public fun deleteAccount(accountId: String): Single<ResponseBody> {
        // Local deletion runs only after the first profile fetch succeeds; an error from that
        // fetch reaches the subscriber untouched.
        return CloudClient.getInstance().getUserProfile(accountId).map {
                deleteLocalUserData(accountId, it)
            }.flatMap {
                handleDeleteResponse(it)
            }
    }


}
