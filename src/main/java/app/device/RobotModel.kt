/*
 * Lists six model codes whose cleaning type is chosen per entry: SDP for SDP, SDP2 and SDP_MINI,
 * VACUUM for SDP_VRE and VACUUM, and ZEUS for ZEUS.
 */
package app.device

import app.device.ModelFamily as CleanMode

/** 产品线枚举。 */
enum class RobotModel(override val size: Int) : ModelSpec {
    SDP(0x1000),
    SDP2(0xDC11),
    SDP_MINI(0xDD11),
    SDP_VRE(0xDE11),
    ZEUS(0x2E05),
    VACUUM(0xEA11);

    override val cleaningType: CleanMode
        get() = when (this) {
            SDP, SDP2, SDP_MINI -> CleanMode.SDP
            SDP_VRE, VACUUM -> CleanMode.VACUUM
            ZEUS -> CleanMode.ZEUS
        }

    companion object
}
