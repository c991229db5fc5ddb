/*
 * Refreshes stored logins. The EU token in UserManager.secondaryUser is refreshed first. Then, for
 * users whose login already migrated them, the token in UserManager.primaryUser is refreshed.
 * autoLogin chains both requests and completes once they succeed; a failure at either stage fails
 * the Completable.
 */
package app.auth

import activity.BaseViewModel
import app.cloud.CloudClient
import app.state.UserManager
import com.dorrinia.android.common_models.moshi.OAuthMoshi
import io.sentry.Sentry
import io.sentry.protocol.User
import push.PushManagerImpl
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.Single
import java.util.Objects

class TokenRefresher : BaseViewModel() {

    /**
     * Refreshes the secondary user's login. With no stored refresh token it returns Completable.error with a
     * NullPointerException and makes no request.
     */
    fun autoLogin(): Completable {
        val currentToken = UserManager.secondaryUser.refreshToken
        if(currentToken == null) {
            return Completable.error(NullPointerException("No refresh token"))
        }

        // Each stage runs only after the previous request has succeeded.
        return CloudClient.getEuInstance().refreshLogin(currentToken)
            .map { storeAccessToken(it) }
            .flatMap { refreshIfExpired(it) }
            .flatMapCompletable { ignoreResult(it) }
    }


    /**
     * Sentry is tagged only when both id and email are stored; the refresh token is replaced only
     * when the response carries one.
     */
    private fun storeAccessToken(oauth: OAuthMoshi){
        val oldId = UserManager.secondaryUser.userId
        val oldEmail = UserManager.secondaryUser.email
        if(oldId != null && oldEmail != null){
            val user = User()
            user.id = oldId
            user.email = oldEmail
            Sentry.setUser(user)
        }

        PushManagerImpl.syncNotifications()

        oauth.refreshToken?.let {
            UserManager.secondaryUser.updateRefreshToken(it)
        }
    }

    private fun refreshIfExpired(result: Unit): Single<Unit>{
        val secondaryUser = UserManager.secondaryUser
        // Both conditions must hold: no valid email, and already migrated by login. Otherwise Unit
        // passes straight through.
        val needMigration: Boolean = !secondaryUser.hasValidEmail() && secondaryUser.migrated
        if(needMigration) {
            val refreshToken = UserManager.primaryUser.refreshToken

            // A missing primary token throws here, and the chain delivers that as the
            // Completable's error.
            Objects.requireNonNull(refreshToken, "No refresh token")

            return CloudClient.getInstance().refreshLogin(refreshToken!!)
                .map { storeRefreshedToken(it) }
        }

        return Single.just(result)
    }

    private fun storeRefreshedToken(oauth: OAuthMoshi){
        // A response without a refresh token changes nothing: no token, no migrated flags and no
        // notification sync.
        oauth.refreshToken?.let {
            UserManager.primaryUser.updateRefreshToken(it)

            // Mark both users as migrated
            UserManager.primaryUser.markUserMigrated()
            UserManager.secondaryUser.markUserMigrated()

            PushManagerImpl.syncNotifications()
        }
    }

    private fun ignoreResult(oauth: Unit): CompletableSource{
        return Completable.complete();
    }

    override fun release() {
    }
}
