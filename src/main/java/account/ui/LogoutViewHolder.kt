/*
 * Row holding the logout button; each tap is passed straight to a LogoutListener through
 * handleLogoutClick.
 */
package account.ui

import android.view.View
import app.binding.LogoutBinding

internal class LogoutViewHolder(view: View, private val listener: LogoutListener) :
  BaseViewHolder(view) {

  init {
    val binding = LogoutBinding.bind(view)
    binding.buttonLogout.setOnClickListener { this.handleLogoutClick(it) }
  }

  private fun handleLogoutClick(it: View) {
    listener.onLogoutClick()
  }

}
