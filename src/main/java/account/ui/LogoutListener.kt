/*
 * Callback for the logout button in the account list.
 */
package account.ui

interface LogoutListener {
  fun onLogoutClick()
}
