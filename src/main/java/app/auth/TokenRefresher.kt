package app.auth

import activity.BaseViewModel
import app.cloud.CloudClient
import app.state.UserManager
import com.dorrinia.android.common_models.moshi.OAuthMoshi
import io.sentry.f2_2
import io.sentry.protocol.w_2
import push.PushManagerImpl
import s5.b_2
import s5.d_2
import s5.n_2
import java.util.Objects

class TokenRefresher : BaseViewModel() {

    /**
     * Refreshes the secondary user's login. With no stored refresh token it returns b_2.g with a
     * NullPointerException and makes no request.
     */
    fun refreshToken(): b_2 {
        val currentToken = UserManager.secondaryUser().refreshToken
        if(currentToken == null) {
            return b_2.g(NullPointerException("No refresh token"))
        }

        return CloudClient.getEuInstance().refreshLogin(currentToken)
            .m { storeAccessToken(it) }
            .i { refreshIfExpired(it) }
            .j { ignoreResult(it) }
    }


    /**
     * The user is sent to Sentry only when both the stored id and email are present. A response
     * without a refresh token leaves the stored one unchanged.
     */
    private fun storeAccessToken(oauth: OAuthMoshi){
        val oldId = UserManager.secondaryUser().userId
        val oldEmail = UserManager.secondaryUser().email
        if(oldId != null && oldEmail != null){
            val user = w_2()
            user.l(oldId)
            user.k(oldEmail)
            f2_2.p(user)
        }

        PushManagerImpl.syncNotifications()

        oauth.refreshToken?.let {
            UserManager.secondaryUser().updateRefreshToken(it)
        }
    }

    /**
     * Only a secondary user already flagged as migrated but without a valid email also gets the
     * primary account refreshed. Otherwise the result passes through as is.
     */
    private fun refreshIfExpired(result: Unit): n_2<Unit>{
        val secondaryUser = UserManager.secondaryUser()
        val needMigration: Boolean = !secondaryUser.hasValidEmail() && secondaryUser.isMigrated
        if(needMigration) {
            val refreshToken = UserManager.primaryUser().refreshToken

            // Throws NullPointerException before any request when the primary user has no refresh
            // token.
            Objects.requireNonNull(refreshToken, "No refresh token")

            return CloudClient.getInstance().refreshLogin(refreshToken)
                .m { storeRefreshedToken(it) }
        }

        return n_2.l(result)
    }

    /**
     * Nothing is stored or marked migrated unless the response carries a refresh token.
     */
    private fun storeRefreshedToken(oauth: OAuthMoshi){
        oauth.refreshToken?.let {
            UserManager.primaryUser().updateRefreshToken(it)

            // Mark both users as migrated
            UserManager.primaryUser().markUserMigrated()
            UserManager.secondaryUser().markUserMigrated()

            PushManagerImpl.syncNotifications()
        }
    }

    private fun ignoreResult(oauth: Unit): d_2{
        return b_2.d();
    }

    override fun release() {
    }
}
