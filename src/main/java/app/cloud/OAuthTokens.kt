package app.cloud

import com.dorrinia.android.common_models.moshi.OAuthMoshi

/**
 * Mutable holder whose fields stay null until assigned.
 */
class OAuthTokens {
    private var accessToken: OAuthMoshi? = null
    private var refreshTokenValue: String? = null
    private var clientToken: OAuthMoshi? = null

    fun getAccessToken(): OAuthMoshi? = accessToken
    fun setAccessToken(token: OAuthMoshi?) { accessToken = token }
    fun getRefreshTokenValue(): String? = refreshTokenValue
    fun setRefreshTokenValue(token: String?) { refreshTokenValue = token }
    fun getClientToken(): OAuthMoshi? = clientToken
    fun setClientToken(token: OAuthMoshi?) { clientToken = token }
}
