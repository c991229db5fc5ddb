/*
 * Drives a password-recovery flow through the cloud client. checkAccount resolves an account to a
 * user id and stores it in uid, which editUser and updateUser both send, so checkAccount must
 * succeed before either is called. Reset codes go out by email with a locale chosen from edition
 * flags, or by SMS for phone numbers. updateUser changes the password on the default instance and,
 * for non-empty non-phone accounts, repeats the change on the EU instance without letting that
 * second step fail the result.
 */
package app.account3

import activity.BaseViewModel
import app.cloud.CloudClient
import app.config.AppConfig
import app.config.LanguageManager
import app.feedback.AppUtils
import com.dorrinia.android.common_models.moshi.UserMoshi
import com.dorrinia.android.robohome.BaseApplication
import java.util.Locale
import io.reactivex.Single
import okhttp3.ResponseBody

class ForgotPasswordModel : BaseViewModel() {

    /**
     * Read by updateUser to decide whether to repeat the change on the EU instance; it must be
     * assigned before updateUser runs, or reading it throws.
     */
    lateinit var account: String
    /**
     * Assigned only by a successful checkAccount.
     */
    lateinit var uid: String

    override fun release() {
        /*no-op*/
    }

    fun isAccountValid(account: String): Boolean {
        return AppUtils.isValidEmail(account)
    }

    /**
     * Emits true and stores uid on success, false for a NullPointerException, and passes any other
     * failure through as an error.
     */
    fun checkAccount(account: String): Single<Boolean> {
        return Single.create { emitter ->
            CloudClient.getInstance().getUserIdByAccount(account)
                .subscribe({
                    uid = it
                    emitter.onSuccess(true)
                }, {
                    // A missing user id means the account does not exist
                    if (it is NullPointerException) {
                        emitter.onSuccess(false)
                    } else {
                        emitter.onError(it)
                    }
                })
        }
    }

    fun requestPasswordReset(account: String): Single<ResponseBody> {
        // Branches are checked in order, so a build flagged both global and system-locale gets
        // English, not the device default.
        val locale = when {
            AppConfig.FeatureFlags.instance.isGlobalEdition() ||
                    AppConfig.FeatureFlags.instance.isExportEdition() ->
                LanguageManager.Language.ENGLISH.locale.toLanguageTag()

            AppConfig.FeatureFlags.instance.isSystemLocaleEdition() ->
                Locale.getDefault().toLanguageTag()

            else -> LanguageManager
                .getInstance(BaseApplication.getInstance())
                .language.locale.toLanguageTag()
        }
        return CloudClient.getInstance().sendVerificationCode(
            account, "resetpassword", locale
        )
    }

    fun sendSmsCode(phone: String): Single<ResponseBody> {
        return CloudClient.getInstance().sendSmsCode(phone)
    }

    /**
     * The phone login call doubles as the check of the SMS code.
     */
    fun verifyPhoneCode(phone: String, code: String): Single<ResponseBody> {
        return CloudClient.getInstance().loginByPhone(phone, code)
    }

    fun editUser(userMoshi: UserMoshi): Single<UserMoshi> {
        return CloudClient.getInstance().resetPassword(uid, userMoshi)
    }

    fun updateUser(userMoshi: UserMoshi): Single<UserMoshi> {
        return CloudClient.getInstance().changePassword(
            uid,
            userMoshi,
            LanguageManager.getInstance(BaseApplication.getInstance()).language.locale.toLanguageTag()
        ).flatMap { userMoshi1 ->
            if (account.isNotEmpty() && !AppUtils.isValidPhone(account)) {
                // The EU change uses the user id found on that instance, not uid.
                CloudClient.getEuInstance().getUserByAccount(account)
                    .flatMap {
                        // The EU result is discarded: map and onErrorReturn both yield userMoshi1,
                        // so a failed EU lookup or change never fails updateUser.
                        CloudClient.getEuInstance().changePassword(
                            it.userId!!,
                            // Same data with the fourteenth property cleared
                            userMoshi.copy(
                                userMoshi.component1(),
                                userMoshi.component2(),
                                userMoshi.component3(),
                                userMoshi.component4(),
                                userMoshi.component5(),
                                userMoshi.component6(),
                                userMoshi.component7(),
                                userMoshi.component8(),
                                userMoshi.component9(),
                                userMoshi.component10(),
                                userMoshi.component11(),
                                userMoshi.component12(),
                                userMoshi.component13(),
                                null
                            ),
                            LanguageManager.getInstance(BaseApplication.getInstance()).language.locale.toLanguageTag()
                        )
                    }
                    .map { userMoshi1 }
                    .onErrorReturn { userMoshi1 }
            } else {
                Single.just(userMoshi1)
            }
        }
    }
}
