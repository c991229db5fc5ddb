/*
 * Maps numeric vendor codes to named vendors; fromCode scans the entries in declaration order and
 * falls back to UNDEFINED for any code that is not listed.
 */
package app.device

enum class VendorId(val code: Int) {
    UNDEFINED(0x0),
    /**
     * 0xFFFFFFFF is outside the Int range, so toInt() stores this code as -1.
     */
    DORRINIA_TEST(0xFFFFFFFF.toInt()),
    DORRINIA(0xFF),
    CANBOT(0x61),
    CSJ(0xC518),
    FMART(0xF3A7),
    YH(0x1487),
    GOERTEK(0x609E),
    LAMBOT(0x13B7),
    BLITZWOLF(0x4257),
    TESLA(0x5445),
    OPOVE(0x5346),
    BEBOT(0x4173),
    TOCMOC(0x474D),
    ZOOZEE(0x5A5A),
    SUMEC(0x414D),
    KAYKYA(0x4B42),
    TAKEONE(0x544F),
    TRISA(0x5453),
    ZELMER(0x5A4D);

    companion object VendorIdLookup {
        fun fromCode(code: Int): VendorId {
            return values().firstOrNull { it.code == code } ?: UNDEFINED
        }
    }
}
