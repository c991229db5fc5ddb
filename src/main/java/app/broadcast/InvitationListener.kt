package app.broadcast

/**
 * Receives the agree and decline taps of an invitation row, with the row's position.
 */
interface InvitationListener {
    fun onAccept(position: Int)

    fun onDecline(position: Int)
}
