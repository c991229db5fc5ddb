/*
 * Signs users in through two cloud clients and, when needed, migrates the account from the first
 * to the second. login authenticates through CloudClient.getEuInstance() and stores that token and
 * profile in UserManager.secondaryUser. If that profile has no valid email, it then logs in
 * through CloudClient.getInstance(), creating or linking an account there when that login fails
 * with certain codes, and stores the result in UserManager.primaryUser. Each new instance resets
 * both shared user stores.
 */
package app.account2

import activity.BaseViewModel
import android.annotation.SuppressLint
import android.util.Base64
import app.cloud.CloudClient
import app.config.LanguageManager
import app.config.AppConfig
import app.data.RealmProvider
import app.region.RealmRegion
import app.state.UserManager
import com.dorrinia.android.common_models.moshi.UserMoshi
import com.dorrinia.android.robohome.BaseApplication
import device.poll.DeviceManager
import io.sentry.Sentry
import io.sentry.protocol.User
import push.PushManagerImpl
import app.api.ApiError
import app.api.ApiErrorCode
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.HttpException
import java.util.Locale

class AccountRepository : BaseViewModel() {

    /**
     * Un-finished activation process email
     */
    var pendingEmail: String? = null
        /**
         * Written only by sendActivationEmail, before its request is sent, so it keeps the address
         * even when sending fails.
         */
        private set

    /**
     * login overwrites account and password here before any request, so these are the last
     * attempted credentials, whether or not login succeeded.
     */
    var currentUser = UserMoshi()
        private set

    init {
        UserManager.secondaryUser.reset()
        UserManager.primaryUser.reset()
    }

    /**
     * The Disposable from the inner subscribe is not kept. The Single emits true when the lookup
     * returns any id.
     */
    @SuppressLint("CheckResult")
    fun checkUsernameExists(username: String): Single<Boolean> {
        return Single.create { emitter ->
            CloudClient.getEuInstance().getUserIdByAccount(username).subscribe(
                { _ -> emitter.onSuccess(true) },
                { throwable ->
                    if (throwable is NullPointerException) {
                        // A NullPointerException from the lookup counts as no such user; every
                        // other error reaches the subscriber unchanged.
                        emitter.onSuccess(false)
                    } else {
                        emitter.onError(throwable)
                    }
                })
        }
    }

    /**
     * Errors from the EU steps reach the subscriber, but every error in the migration stage is
     * swallowed, so the Completable still completes.
     */
    fun login(username: String, pwd: String): Completable {
        currentUser.account = username
        currentUser.password = pwd

        // A response without a refresh token makes the !! below throw, which fails the login.
        return CloudClient.getEuInstance().login(username, pwd)
            .flatMap { oAuthMoshi ->
                UserManager.secondaryUser.updateRefreshToken(oAuthMoshi.refreshToken!!)
                UserManager.secondaryUser.updateRetainedAccount(username)

                CloudClient.getEuInstance().getCurrentUser()
            }
            .map { user ->
                UserManager.secondaryUser.saveUser(user)

                User().also {
                    it.id = user.userId
                    it.email = user.account
                    Sentry.setUser(it)
                }
                PushManagerImpl.syncNotifications()

                // save the login info into device manager
                if (user.account != null) {
                    // Credentials are saved under the legacy region realm; a user with no account
                    // skips this.
                    DeviceManager.getInstance().saveLoginInfo(user.account!!, pwd, RealmProvider.instance.getRealm(RealmRegion.LegacyRegion))
                }
                user
            }
            .flatMap { user ->
                val secondaryUser = UserManager.secondaryUser
                // This check runs on every login until the secondary profile has a valid email;
                // the migrated flag is not consulted here.
                val needMigration: Boolean = !secondaryUser.hasValidEmail()
                if (needMigration) {
                    // Errors anywhere in this chain, including any thrown inside the recovery
                    // handler, end at the last onErrorResumeNext and become Unit.
                    CloudClient.getInstance().login(username, pwd)
                        .onErrorResumeNext { ex: Throwable ->
                            if (ex is HttpException) {
                                val apiError = ApiError(ex)
                                // These three outcomes mean there is no account on the second
                                // backend, so one is created from the secondary profile and the
                                // typed password.
                                if (apiError.code == ApiErrorCode.USER_NOT_FOUND || apiError.statusCode == ApiErrorCode.NOT_FOUND.rawValue || apiError.code == ApiErrorCode.ACCOUNT_NOT_EXISTS) {
                                    val avatar =  UserManager.secondaryUser.avatar;
                                    val base64 = if(avatar != null) Base64.encodeToString(avatar, Base64.NO_WRAP) else null
                                    // The secondary email becomes the new account name; if it is
                                    // null the !! throws and the final handler turns that into
                                    // Unit.
                                    val uuid = UserManager.secondaryUser.email!!;

                                    // Missing profile fields fall back: name to the email, address
                                    // and username to an empty string. A stored avatar is sent as
                                    // Base64 with no line breaks.
                                    val aliUser = UserMoshi(null,
                                        uuid,
                                        null,
                                        pwd,
                                        UserManager.secondaryUser.gender,
                                        listOf("USER"),
                                        "CUSTOMER",
                                        if(UserManager.secondaryUser.name != null) UserManager.secondaryUser.name else uuid,
                                        if(UserManager.secondaryUser.address != null) UserManager.secondaryUser.address else "",
                                        if(UserManager.secondaryUser.username != null) UserManager.secondaryUser.username else "",
                                        UserManager.secondaryUser.birthday,
                                        UserManager.secondaryUser.region,
                                        UserManager.secondaryUser.language,
                                        null,
                                        base64)
                                    // The created profile is saved as the primary user and the
                                    // login is retried, so this branch yields a token just as a
                                    // direct login would.
                                    return@onErrorResumeNext CloudClient.getInstance().createUser(aliUser, null, true)
                                        .flatMap { UserMoshi ->
                                            val primaryUser = UserManager.primaryUser
                                            primaryUser.saveUser(UserMoshi)
                                            CloudClient.getInstance().login(username, pwd)
                                        }
                                } else if (apiError.code == ApiErrorCode.INVALID_PASSWORD) {
                                    // log in through the device manager with the stored user id,
                                    // then copy the profile to the new account
                                    val userId: String = UserManager.secondaryUser.userId!!
                                    // The device manager logs in with the stored EU user id and
                                    // the typed password. Its user becomes the primary user, and
                                    // after a fresh login the EU profile is written onto that
                                    // account.
                                    return@onErrorResumeNext DeviceManager.getInstance().login(username, UserMoshi(userId, null, null, pwd))
                                        .flatMap { user1 ->
                                            val primaryUser = UserManager.primaryUser
                                            primaryUser.saveUser(user1)
                                            // The EU profile is sent with userId, created,
                                            // lastUpdated and one image URL field cleared; the
                                            // token from this login is passed on, not the update
                                            // result.
                                            CloudClient.getInstance().login(username, pwd)
                                                .flatMap { euOauth ->
                                                    CloudClient.getInstance().updateUser(user1.userId!!,
                                                        user.copy(userId = null, wechatImgUrl = null, created = null, lastUpdated = null))
                                                        .flatMap { Single.just(euOauth) }
                                                }
                                        }
                                } else if (apiError.code == ApiErrorCode.ACCOUNT_DISABLED) {
                                    // A disabled account is looked up by name and its settings are
                                    // updated with true as the last argument. The login is then
                                    // repeated and the EU profile is copied onto it, as in the
                                    // branch above.
                                    return@onErrorResumeNext CloudClient.getInstance().getUserByAccount(username)
                                        .flatMap { euUserMoshi ->
                                            CloudClient.getInstance().updateUserSettings(euUserMoshi.userId!!, null, true)
                                                .flatMap { Single.just(euUserMoshi) }
                                        }
                                        .flatMap { euUser ->
                                            CloudClient.getInstance().login(username, pwd)
                                                .flatMap { oAuthMoshi ->
                                                    CloudClient.getInstance().updateUser(euUser.userId!!,
                                                        user.copy(userId = null, wechatImgUrl = null, created = null, lastUpdated = null))
                                                        .flatMap { Single.just(oAuthMoshi) }
                                                }
                                        }
                                }
                            }
                            // Failures that are not HttpException, or that carry other codes, are returned
                            // unchanged.
                            Single.error(ex)
                        }
                        .flatMap { oAuthMoshi ->
                            return@flatMap UserManager.primaryUser.let {
                                // This follows the same order as the first stage: the token and
                                // account are stored before the current user is fetched.
                                it.updateRefreshToken(oAuthMoshi.refreshToken!!)
                                it.updateRetainedAccount(username)
                                CloudClient.getInstance().getCurrentUser()
                            }
                        }
                        .map { user3 ->
                            UserManager.primaryUser.saveUser(user3)

                            // Mark both users as migrated
                            UserManager.primaryUser.markUserMigrated()
                            // TokenRefresher refreshes the primary token only after the secondary
                            // user carries this flag.
                            UserManager.secondaryUser.markUserMigrated()

                            PushManagerImpl.syncNotifications()
                            if (user3.account != null) {
                                // The migrated login is saved under the Frankfurt region realm,
                                // separate from the legacy entry written earlier.
                                DeviceManager.getInstance()
                                    .saveLoginInfo(
                                        user3.account!!,
                                        pwd,
                                        RealmProvider.instance.getRealm(RealmRegion.FrankfurtRegion));
                            }
                            Unit
                        }
                        .onErrorResumeNext { _: Throwable ->
                            // Whatever failure reaches this handler, it yields Single.just(Unit).
                            return@onErrorResumeNext Single.just(Unit)
                        }
                } else {
                    Single.just(user)
                }
            }
            .flatMapCompletable {
                // Whatever the previous stage emitted, Unit or the unmigrated user, is dropped
                // here.
                return@flatMapCompletable Completable.complete()
            }
    }

    /**
     * If the edition is global, export or overseas, the English tag is sent. A system-locale
     * edition sends the device default, such as de-DE on a German-set phone. Any other edition
     * sends the language chosen in the app.
     */
    fun sendActivationEmail(email: String): Completable {
        pendingEmail = email
        val language = with(AppConfig.getInstance()) {
            when {
                this.isGlobalEdition() || this.isExportEdition() || isOverseasEdition() -> LanguageManager.Language.ENGLISH.locale.toLanguageTag()
                this.isSystemLocaleEdition() -> Locale.getDefault().toLanguageTag()
                else -> LanguageManager.getInstance(BaseApplication.getInstance()).language.locale.toLanguageTag()
            }
        }
        // The code is requested for the activate purpose; the response is dropped and only success
        // or failure is passed on.
        return CloudClient.getEuInstance().sendVerificationCode(email, "activate", language)
            .flatMapCompletable { Completable.complete() }
    }

    override fun release() {
    }
}
