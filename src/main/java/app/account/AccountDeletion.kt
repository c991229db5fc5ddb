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
import s5.n_2
import s5.r_2
import u8.j0_2

public class AccountDeletion public constructor() : BaseViewModel() {
    public override fun release() {
    }

    /**
     * Runs after the profile fetch for accountId and always returns that same response, whether or
     * not a local row was found or the database step threw.
     */
    private fun deleteLocalUserData(accountId: String, response: j0_2): j0_2 {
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
    private fun fallbackResponse(response: j0_2, thowable: Throwable): r_2<j0_2> = n_2.l(response)

    private fun handleDeleteResponse(response: j0_2): r_2<j0_2> {
        // Regional cleanup runs only when the secondary user has no valid email and is migrated;
        // every other case yields the response unchanged.
        return if (!UserManager.instances.secondaryUser().hasValidEmail() && UserManager.instances.secondaryUser().isMigrated()) {
            // Without a primary user id there is nothing to look up, so the original response is
            // returned as is.
            val accountId = UserManager.instances.primaryUser().getUserId() ?: return n_2.l(response)
            CloudClient.COMPANION.euInstance().getUserProfile(accountId).m {
                    deleteEuUserData(accountId, response, it)
                }.o { fallbackResponse(response, it) }

        } else {
            n_2.l(response)
        }
    }

    /**
     * Same steps as deleteLocalUserData but against the FRANKFURT region and the primary user;
     * always returns response.
     */
    private fun deleteEuUserData(euAccountId: String, response: j0_2, accountResponse: j0_2): j0_2 {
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
    public fun deleteAccount(accountId: String): n_2<j0_2> {
        return CloudClient.COMPANION.instance().getUserProfile(accountId).m {
                deleteLocalUserData(accountId, it)
            }.i {
                handleDeleteResponse(it)
            }
    }


}
