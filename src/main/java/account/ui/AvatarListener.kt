/*
 * Callback for taps on the avatar image or its upload label.
 */
package account.ui

internal interface AvatarListener {

  fun onAvatarClick()

}
