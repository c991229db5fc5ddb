/*
 * Runs account network calls through CloudClient and keeps the local user store in step: fetched
 * or updated users are saved into userStore before being emitted. Both userStore and
 * networkService pick their primary or secondary variant from useAlternateEnv, which is fixed at
 * construction. Logout waits for both cloud instances, ignores their errors, then clears local
 * session state.
 */
package account.ui

import activity.BaseViewModel
import app.broadcast.MessageRepository
import app.cloud.CloudClient
import app.device.DeviceSessionManager
import app.device.MqttBrokerManager
import app.shortcut.ShortcutManager
import app.state.UserManager
import com.dorrinia.android.common_models.moshi.UserMoshi
import push.PushManagerImpl
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.Single

internal class AccountRepository : BaseViewModel() {
  private val useAlternateEnv: Boolean = with(UserManager.Instances) {
    !secondaryUser.hasValidEmail() && secondaryUser.migrated
  }

  val userStore: UserManager
    get() = when {
      useAlternateEnv -> UserManager.Instances.primaryUser
      else -> UserManager.Instances.secondaryUser
    }

  private val networkService: CloudClient
    get() =
      if (useAlternateEnv) {
        CloudClient.getEuInstance()
      } else {
        CloudClient.getInstance()
      }

  fun fetchUser(userId: String): Single<UserMoshi> {
    return networkService.getUser(userId)
      .map(this::cacheFetchedUser)
  }

  // Waits for both cloud instances, then clears all local session state.
  fun logoutAccount(): Completable {
    // Nothing runs until subscribed. combineStatuses and toCompletable only turn the pair of
    // results into completion. onErrorComplete sits before doOnComplete, so clearSession runs
    // whether or not either ensureLoggedIn call fails.
    return Single.zip(
      CloudClient.getInstance().ensureLoggedIn(),
      CloudClient.getEuInstance().ensureLoggedIn(),
      this::combineStatuses
    ).flatMapCompletable(this::toCompletable)
      .onErrorComplete()
      .doOnComplete(this::clearSession)
  }

  fun updateUser(userId: String, userMoshi: UserMoshi): Single<UserMoshi> {
    return networkService.updateUser(userId, userMoshi)
      .map(this::cacheUpdatedUser)
  }

  private fun cacheUpdatedUser(it: UserMoshi): UserMoshi {
    userStore.saveUser(it)
    return it
  }

  private fun cacheFetchedUser(it: UserMoshi): UserMoshi {
    userStore.saveUser(it)
    return it
  }

  private fun combineStatuses(
    primaryStatus: Unit,
    secondaryStatus: Unit
  ): Int = 1

  private fun toCompletable(integer: Int): CompletableSource {
    return Completable.complete()
  }

  /**
   * Resets both user stores, not only the one userStore selects, and disconnects every device
   * session and broker connection.
   */
  private fun clearSession() {
    ShortcutManager.removeAllShortcuts()
    PushManagerImpl.unregister()
    MessageRepository.instance.clear()
    with(UserManager.Instances) {
      secondaryUser.reset()
      primaryUser.reset()
    }
    DeviceSessionManager.instance.disconnectAll()
    MqttBrokerManager.disconnectAll()
  }

}
