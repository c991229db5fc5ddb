/*
 * Mutable holder for an access token, a refresh token string and a client token.
 */
package app.cloud

import com.dorrinia.android.common_models.moshi.OAuthMoshi

class OAuthTokens {
    var accessToken: OAuthMoshi? = null
    var refreshTokenValue: String? = null
    var clientToken: OAuthMoshi? = null
}
