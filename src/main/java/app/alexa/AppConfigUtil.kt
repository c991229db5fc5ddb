package app.alexa

import app.feedback.PreferenceStore
import com.dorrinia.android.robohome.BaseApplication

/**
 * The user's settings kept on the phone: area unit, push switch, the privacy agreement and which
 * feature guides of the device screen were already shown. Every value is read from and written to
 * PreferenceStore at once.
 */
class AppConfigUtil private constructor() {

    private val context get() = BaseApplication.getInstance()

    /**
     * Square metres until the user picks feet.
     */
    var areaUnit: AreaUnit
        get() = AreaUnit.valueOf(PreferenceStore.getString(context, KEY_AREA_UNIT) ?: AreaUnit.UNIT_METER.name)
        set(value) = PreferenceStore.putString(context, KEY_AREA_UNIT, value.name)

    /**
     * On until the user switches push messages off.
     */
    var pushEnabled: Boolean
        get() = PreferenceStore.getBoolean2(context, KEY_PUSH_ENABLED, true)
        set(value) = PreferenceStore.putBoolean(context, KEY_PUSH_ENABLED, value)

    /**
     * Mop-forbidden areas are offered on every robot with a water box.
     */
    val isMopForbiddenEnabled: Boolean = true

    /**
     * True until the user has agreed to the privacy policy.
     */
    fun isAgreementPending(): Boolean = !PreferenceStore.getBoolean2(context, KEY_AGREEMENT_ACCEPTED)

    fun clearAgreementPending() {
        PreferenceStore.putBoolean(context, KEY_AGREEMENT_ACCEPTED, true)
    }

    // Whether each guide was shown; a reset sets them all back to false.
    var useSkillGuideShown: Boolean
        get() = isGuideShown("use_skill")
        set(value) = setGuideShown("use_skill", value)
    var spotGuideShown: Boolean
        get() = isGuideShown("spot")
        set(value) = setGuideShown("spot", value)
    var regionGuideShown: Boolean
        get() = isGuideShown("region")
        set(value) = setGuideShown("region", value)
    var drawGuideShown: Boolean
        get() = isGuideShown("draw")
        set(value) = setGuideShown("draw", value)
    var smartPartitionGuideShown: Boolean
        get() = isGuideShown("smart_partition")
        set(value) = setGuideShown("smart_partition", value)
    var virtualWallGuideShown: Boolean
        get() = isGuideShown("virtual_wall")
        set(value) = setGuideShown("virtual_wall", value)
    var forbiddenGuideShown: Boolean
        get() = isGuideShown("forbidden")
        set(value) = setGuideShown("forbidden", value)
    var manualSweepGuideShown: Boolean
        get() = isGuideShown("manual_sweep")
        set(value) = setGuideShown("manual_sweep", value)
    var loadMapGuideShown: Boolean
        get() = isGuideShown("load_map")
        set(value) = setGuideShown("load_map", value)

    private fun isGuideShown(guide: String): Boolean = PreferenceStore.getBoolean2(context, KEY_GUIDE_PREFIX + guide)

    private fun setGuideShown(guide: String, shown: Boolean) {
        PreferenceStore.putBoolean(context, KEY_GUIDE_PREFIX + guide, shown)
    }

    /**
     * The same settings under the name some callers use.
     */
    object AreaUnitConfigHolder {
        fun getInstance(): AppConfigUtil = instance

        fun getLazyInstance(): AppConfigUtil = instance

        fun instance(): AppConfigUtil = instance
    }

    companion object {
        private const val KEY_AREA_UNIT = "com.dorrinia.slamware.client.area_unit"
        private const val KEY_PUSH_ENABLED = "com.dorrinia.slamware.client.push_enabled"
        private const val KEY_AGREEMENT_ACCEPTED = "com.dorrinia.slamware.client.agreement_accepted"
        private const val KEY_GUIDE_PREFIX = "com.dorrinia.slamware.client.guide_shown."

        @JvmField
        val instance: AppConfigUtil = AppConfigUtil()

        fun getInstance(): AppConfigUtil = instance
    }
}
