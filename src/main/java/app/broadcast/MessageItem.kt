/*
 * Holds one row's red-dot flag, title, preview, date and count.
 */
package app.broadcast

class MessageItem(
        val isRedDotVisible: Boolean = false,
        val typeName: String = "",
        val desc: String = "",
        val date: String = "",
        val count: Int = 0)
