/*
 * Drives account sign-up, activation, login and legacy migration against the cloud API, returning
 * RxJava Singles that do their network work when subscribed. All methods share the mutable draft
 * in user: lookup and verification calls store the account, email, phone or PIN there, and
 * registration, activation, login and migration later read it. Because of this, oauthLogin and
 * migrateLegacyAccount throw unless an earlier call filled the account, and for login also the
 * password. Results go to two stores: UserManager.secondaryUser for the getInstance client and
 * UserManager.primaryUser for the getEuInstance client. In registerUser, oauthLogin and
 * migrateLegacyAccount, the getEuInstance step runs only when secondaryUser.hasValidEmail() is
 * false.
 */
package register

import activity.BaseViewModel
import app.api.ApiError
import app.api.ApiErrorCode
import app.cloud.CloudClient
import app.config.AppConfig
import app.config.LanguageManager
import app.feedback.AppUtils
import app.state.UserManager
import com.dorrinia.android.common_models.enums.GenderEnum
import com.dorrinia.android.common_models.moshi.OAuthMoshi
import com.dorrinia.android.common_models.moshi.UserMoshi
import com.dorrinia.android.robohome.BaseApplication
import device.poll.DeviceManager
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.sentry.Sentry
import io.sentry.protocol.User
import retrofit2.HttpException as ApiException
import okhttp3.ResponseBody
import push.PushManagerImpl
import java.util.Locale

/**
 * Repository for account registration and validation logic.
 */
class AccountRepository : BaseViewModel() {

    /**
     * Callers can read the draft, but only this class can assign it. The methods here never
     * reassign it; they mutate its fields in place.
     */
    var user = UserMoshi()
        private set

    override fun release() {
    }

    // Fills the draft user with the default registration values.
    private fun resetDraft() {
        // Roles, type, nickname, gender, icon and birthday are overwritten every time. Fields not
        // set here, such as password, email or pin, keep whatever an earlier flow stored until a
        // caller assigns them.
        val types = ArrayList<String>()
        types.add("USER")
        user.roles = types
        user.type = "CUSTOMER"
        user.nickname = "Acme"
        user.gender = GenderEnum.UNKNOWN
        user.icon = ""
        user.birthday = "1990-01-01"
    }

    /**
     * Emits true when getUserIdByAccount succeeds and false only when it fails with a
     * NullPointerException. Any other error is passed to the subscriber unchanged.
     */
    fun isAccountAvailable(account: String): Single<Boolean> {
        return Single.create { e ->
            CloudClient.getInstance()
                .getUserIdByAccount(account)
                .subscribe(
                    { e.onSuccess(true) },
                    { err ->
                        if (err is NullPointerException) {
                            e.onSuccess(false)
                        } else {
                            e.onError(err)
                        }
                    }
                )
        }
    }


    fun checkAccount(account: String): Single<Boolean> {
        // The account is stored in the draft before the request, so it stays there even if the
        // lookup fails.
        user.account = account
        return Single.create { singleEmitter: SingleEmitter<Boolean> ->
            CloudClient.getInstance().getUserByAccount(account)
                .subscribe(
                    { u ->
                        user.userId = u.userId
                        // On success the draft also takes the found userId. The Single emits the
                        // user's enabled flag, or false when that flag is null.
                        val isExist = u.enabled
                        if (isExist != null) {
                            singleEmitter.onSuccess(isExist)
                        }
                        singleEmitter.onSuccess(false)
                    },
                    { e -> singleEmitter.onError(e) }
                )
        }
    }

    /**
     * Resets the draft and fills it from the arguments, with the nickname defaulting to the
     * account. It then registers through the getInstance client, saves the result as the secondary
     * user and tags Sentry with its ID and account name.
     */
    fun registerUser(
        account: String,
        password: String,
        email: String? = null,
        phone: String? = null
    ): Single<UserMoshi> {
        resetDraft()

        user.account = account
        user.password = password
        user.email = email
        user.phone = phone
        user.nickname = account

        // Global, export and overseas editions always register in English; every other edition
        // uses the language chosen in the app.
        val languageTag =
            if (AppConfig.getInstance().isGlobalEdition()
                || AppConfig.getInstance().isExportEdition()
                || AppConfig.getInstance().isOverseasEdition()
            ) {
                LanguageManager.Language.ENGLISH.locale.toLanguageTag()
            } else {
                LanguageManager.getInstance(BaseApplication.getInstance())
                    .language
                    .locale
                    .toLanguageTag()
            }

        return CloudClient.getInstance().registerUser(user, languageTag)
            .map { u ->
                UserManager.secondaryUser
                    .saveUser(u)

                UserManager.secondaryUser
                    .updateRetainedAccount(account)

                val user = User()
                user.setId(u.userId)
                user.setUsername(u.account)
                Sentry.setUser(user)

                u
            }
            .flatMap { regUser ->

                if (!UserManager.secondaryUser.hasValidEmail()) {

                    CloudClient.getEuInstance()
                        .createUser(
                            user.copy(userId = null),
                            languageTag,
                            true
                        )
                        .map { u ->
                            UserManager.primaryUser
                                .saveUser(u)

                            UserManager.primaryUser
                                .updateRetainedAccount(account)

                            regUser
                        }
                        .onErrorResumeNext { _ ->
                            Single.just(regUser)
                        }

                } else {
                    Single.just(regUser)
                }
            }
    }


    /**
     * Same first registration step as registerUser, but it always uses the app's language setting
     * and never creates the getEuInstance account.
     */
    fun registerAccount(
        account: String,
        password: String,
        email: String? = null,
        phone: String? = null
    ): Single<UserMoshi> {
        resetDraft()

        user.account = account
        user.password = password
        user.email = email
        user.phone = phone
        user.nickname = account

        val languageTag =
            LanguageManager.getInstance(BaseApplication.getInstance())
                .language
                .locale
                .toLanguageTag()

        return CloudClient.getInstance().registerUser(user, languageTag)
            .map { u ->
                UserManager.secondaryUser
                    .saveUser(u)

                UserManager.secondaryUser
                    .updateRetainedAccount(account)

                val user = User()
                user.setId(u.userId)
                user.setUsername(u.account)
                Sentry.setUser(user)
                u
            }
    }

    /**
     * Submits the activation code first. If the draft account is null or passes
     * AppUtils.isValidPhone, that response is returned as is; otherwise fetchEuAccount also runs
     * against getEuInstance.
     */
    fun activateAccount(userId: String, code: String): Single<ResponseBody> {
        return CloudClient.getInstance().updateUserSettings(userId, code).flatMap { body ->
            val username = user.account ?: return@flatMap Single.just(body)
            if (AppUtils.isValidPhone(username)) {
                Single.just(body)
            } else {
                fetchEuAccount(username)
            }
        }
    }

    /**
     * Looks up the account on getEuInstance and activates it by ID. A NOT_FOUND HTTP error instead
     * creates the account from the draft and saves it as the primary user. Every other error, HTTP
     * or not, becomes a synthetic body with the text "200"; for example, a null userId makes the
     * !! throw a NullPointerException, which ends up as that body. Only a failing create call
     * reaches the caller.
     */
    private fun fetchEuAccount(account: String): Single<ResponseBody> {
        return CloudClient.getEuInstance().getUserByAccount(account)
            .flatMap { u ->
                CloudClient.getEuInstance().updateUserSettings(u.userId!!, null, true)
            }
            .onErrorResumeNext { t ->
                if (t is ApiException) {
                    if (ApiError(t).statusCode == ApiErrorCode.NOT_FOUND.rawValue) {

                        val languageTag =
                            if (AppConfig.getInstance().isGlobalEdition()
                                || AppConfig.getInstance().isExportEdition()
                                || AppConfig.getInstance().isOverseasEdition()
                            ) {
                                LanguageManager.Language.ENGLISH.locale.toLanguageTag()
                            } else {
                                LanguageManager.getInstance(BaseApplication.getInstance())
                                    .language
                                    .locale
                                    .toLanguageTag()
                            }

                        CloudClient.getEuInstance()
                            .createUser(
                                user.copy(userId = null),
                                languageTag,
                                true
                            )
                            .map { u ->
                                UserManager.primaryUser
                                    .saveUser(u)

                                // The !! fails the chain if the created user comes back without an
                                // account.
                                UserManager.primaryUser
                                    .updateRetainedAccount(u.account!!)

                                ResponseBody.create(null, "200")
                            }
                    } else {
                        Single.just(ResponseBody.create(null, "200"))
                    }
                } else {
                    Single.just(ResponseBody.create(null, "200"))
                }
            }
    }

    fun oauthLogin(): Single<OAuthMoshi> {
        // user.account!! and user.password!! are evaluated when oauthLogin is called, so a draft
        // missing either one throws immediately instead of emitting an error. The Single always
        // emits the getInstance OAuth result u; the getEuInstance login only updates stored tokens
        // and migration flags.
        return CloudClient.getInstance().login(user.account!!, user.password!!)
            .map { l ->
                UserManager.secondaryUser
                    .updateRefreshToken(l.refreshToken!!)

                UserManager.secondaryUser
                    .updateRetainedAccount(user.account!!)
                l
            }
            .flatMap { u ->
                if (!UserManager.secondaryUser.hasValidEmail()) {
                    CloudClient.getEuInstance().login(user.account!!, user.password!!)
                        .map { l ->
                            UserManager.primaryUser
                                .updateRefreshToken(l.refreshToken!!)

                            UserManager.primaryUser
                                .updateRetainedAccount(user.account!!)

                            UserManager.primaryUser
                                .markUserMigrated()

                            UserManager.secondaryUser
                                .markUserMigrated()

                            u
                        }
                        .onErrorResumeNext { t ->
                            if (t is ApiException) {
                                // === compares the enum constant by identity, which for enum
                                // values gives the same result as equality.
                                if (ApiError(t).code === ApiErrorCode.INVALID_PASSWORD) {
                                    DeviceManager.getInstance().login(user.account!!, UserMoshi(null, null, null, user.password!!)).flatMap { _ ->
                                        CloudClient.getEuInstance().login(user.account!!, user.password!!)
                                            .map { l ->
                                                UserManager.primaryUser
                                                    .updateRefreshToken(l.refreshToken!!)

                                                UserManager.primaryUser
                                                    .updateRetainedAccount(user.account!!)

                                                UserManager.primaryUser
                                                    .markUserMigrated()


                                                UserManager.secondaryUser
                                                    .markUserMigrated()
                                                u
                                            }
                                    }
                                } else {
                                    Single.just(u)
                                }
                            } else {
                                Single.just(u)
                            }
                        }
                } else {
                    Single.just(u)
                }
            }
    }

    fun migrateLegacyAccount(): Single<UserMoshi> {
        // Fetches the server copy of the draft account and resets the draft's defaults while
        // keeping its current nickname. The reset leaves the password and other unlisted fields
        // untouched. The fetched user is saved as the secondary user.
        return CloudClient.getInstance()
            .getUserByAccount(user.account!!)
            .map { userMoshi ->
                val nickname = user.nickname
                resetDraft()
                // resetDraft resets the displayName, so the nickname takes the draft's
                // previous displayName back.
                user.nickname = nickname
                UserManager.secondaryUser
                    .saveUser(userMoshi)

                userMoshi
            }
            .flatMap { distUser ->
                if (!UserManager.secondaryUser.hasValidEmail()) {

                    // The profile is pushed to getEuInstance only when there is no valid secondary
                    // email and secondaryUser.migrated is set. The update targets whatever
                    // getCurrentUser returns there, and any failure falls back to distUser, so
                    // this step never fails the chain.
                    if (UserManager.secondaryUser.migrated) {
                        CloudClient.getEuInstance().getCurrentUser().flatMap { u ->
                            CloudClient.getEuInstance()
                                .updateUser(
                                    u.userId!!,
                                    // Keeps the profile fields and clears the rest.
                                    distUser.copy(
                                        null, null, null, null, distUser.gender,
                                        null, distUser.type, distUser.nickname, null, null,
                                        distUser.birthday, null, null, null, distUser.icon,
                                        null, null, null, null, null,
                                        null, distUser.country, distUser.province, distUser.city, null
                                    )
                                )

                        }.map { userMoshi ->
                            UserManager.primaryUser
                                .saveUser(userMoshi)
                            // Emits distUser rather than the updated user, so callers get the
                            // getInstance profile either way.
                            distUser
                        }.onErrorReturn { _ ->
                            distUser
                        }
                    } else {
                        Single.just(distUser)
                    }
                } else {
                    Single.just(distUser)
                }
            }.map { dist ->
                PushManagerImpl.syncNotifications()
                dist
            }
    }

    /**
     * Requests the activation email for the given account.
     */
    fun sendActivationEmail(account: String): Single<ResponseBody> {
        // Languages are chosen in this order: English for global, export and overseas editions,
        // then the device's default locale for system-locale editions, otherwise the app's
        // language setting.
        val languageTag =
            if (AppConfig.getInstance().isGlobalEdition()
                || AppConfig.getInstance().isExportEdition()
                || AppConfig.getInstance().isOverseasEdition()
            ) {
                LanguageManager.Language.ENGLISH.locale.toLanguageTag()
            } else if(AppConfig.getInstance().isSystemLocaleEdition()){
                val systemLanguage: String = Locale.getDefault().toLanguageTag()
                systemLanguage
            } else {
                LanguageManager.getInstance(BaseApplication.getInstance())
                    .language
                    .locale
                    .toLanguageTag()
            }

        // The account doubles as the draft email. It is set before the request is built, so it
        // stays stored even if sending fails.
        user.email = account

        return CloudClient.getInstance().sendVerificationCode(account, "activate", languageTag)
    }

    fun verifyPhone(
        phone: String,
        code: String
    ): Single<ResponseBody> {

        // The draft's pin and phone are written only after loginByPhone succeeds, so a rejected
        // code leaves the draft unchanged.
        return CloudClient.getInstance()
            .loginByPhone(phone, code)
            .map { body ->

                user.pin = code
                user.phone = phone

                body
            }
    }

    fun requestPhoneVerification(
        phone: String
    ): Single<ResponseBody> {

        // On success the phone number becomes both the account and the phone of the draft.
        // activateAccount later skips the getEuInstance step for it if AppUtils.isValidPhone
        // accepts that value.
        return CloudClient.getInstance()
            .sendSmsCode(phone)
            .map { body ->

                user.account = phone
                user.phone = phone

                body
            }
    }

}
