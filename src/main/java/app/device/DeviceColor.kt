/*
 * Maps lowercase colour labels to enum constants; fromLabel returns WHITE for null or any
 * unmatched label, so callers always get a colour.
 */
package app.device

enum class DeviceColor(val label: String) {
    WHITE("white"), BLACK("black"), GOLD("gold"), SILVER("silver");

    companion object Finder {
        fun fromLabel(label: String?): DeviceColor {
            return when (label) {
                WHITE.label -> WHITE
                BLACK.label -> BLACK
                GOLD.label -> GOLD
                SILVER.label -> SILVER
                else -> WHITE
            }
        }
    }
}
