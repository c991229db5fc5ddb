package app.config

/**
 * The build's flags in one place. Which vendor the build is for, and everything that follows from
 * it, comes from VendorConfig; the rest are the app's own variant flags. Like VendorConfig, nothing
 * here changes after start.
 */
class AppConfig private constructor(private val vendorConfig: VendorConfig) {

    // Vendor identification, as VendorConfig has it
    val vendor: Vendor get() = vendorConfig.vendor
    val name: String get() = vendorConfig.name
    val isRobohome: Boolean get() = vendorConfig.isRobohome
    val isLambot: Boolean get() = vendorConfig.isLambot
    val isJdlam: Boolean get() = vendorConfig.isJdlam
    val isBanggood: Boolean get() = vendorConfig.isBanggood
    val isTesla: Boolean get() = vendorConfig.isTesla
    val isTocmoc: Boolean get() = vendorConfig.isTocmoc
    val isOpove: Boolean get() = vendorConfig.isOpove
    val isSumec: Boolean get() = vendorConfig.isSumec
    val hasSpecialModel: Boolean get() = vendorConfig.hasSpecialModel
    val isLegacy: Boolean get() = vendorConfig.isLegacy
    val isCloudBrand: Boolean get() = vendorConfig.isCloudBrand
    val isGoogle: Boolean get() = vendorConfig.isGoogle
    val isNotRobohome: Boolean get() = vendorConfig.isNotRobohome
    val isFlagged: Boolean get() = vendorConfig.isFlagged
    val isStandardModel: Boolean get() = vendorConfig.isStandardModel()
    val isSupportedModel: Boolean get() = vendorConfig.isSupportedModel()

    fun isDomestic(): Boolean = vendorConfig.isDomestic

    fun needsCompatFix(): Boolean = vendorConfig.needsCompatFix()

    fun needsDomesticFix(): Boolean = vendorConfig.needsDomesticFix()

    /**
     * The three legacy brands (VendorConfig.isLegacy), which give WeChat or email support.
     */
    val isPrimaryBrand: Boolean get() = vendorConfig.isRobohome
    val isSecondaryBrand: Boolean get() = vendorConfig.isLambot
    val isTertiaryBrand: Boolean get() = vendorConfig.isJdlam

    // The callers keep branches for the variants below, but the code names no Vendor that is one of
    // them, so they are off in every build.

    /** White backgrounds behind maps and headers, grey option texts. */
    val isLightTheme: Boolean = false
    /** Red option texts. */
    val isRedTheme: Boolean = false
    val replacesHelpWithContact: Boolean = false
    val offersContactUs: Boolean = false
    val omitsUserTerms: Boolean = false
    val skipsUserTerms: Boolean = false
    val hidesUserTerms: Boolean = false
    val isPartnerEdition: Boolean = false
    val isRetailEdition: Boolean = false
    val isOemEdition: Boolean = false
    val isMarketplaceEdition: Boolean = false
    val isResellerEdition: Boolean = false
    val isConsumableBuyHidden: Boolean = false

    /** Green sweep regions and doors instead of blue. */
    fun isGreenThemeEnabled(): Boolean = false

    /** A region can be swept up to 5 times instead of 2. */
    fun isExtendedSweepEnabled(): Boolean = false

    fun isBugReportEnabled(): Boolean = false

    /** Account mails in English, whatever the app language. */
    fun isGlobalEdition(): Boolean = false
    fun isExportEdition(): Boolean = false
    fun isOverseasEdition(): Boolean = false

    /** Account mails in the device language. */
    fun isSystemLocaleEdition(): Boolean = false

    /** Found robots are listed under one product name. */
    fun useBrandedDeviceName(): Boolean = false

    fun isSdpSupported(): Boolean = false

    /** Manual control opens its own screen instead of the panel on the device screen. */
    fun isManualControlActivityEnabled(): Boolean = false

    /** The brand name goes into the English do-not-disturb text. */
    fun isCustomBrand(): Boolean = false

    /**
     * The same flags under the name some callers use (AppConfig.FeatureFlags.instance...).
     */
    object FeatureFlags {
        @JvmField
        val instance: AppConfig = AppConfig.instance
        @JvmField
        val lazyInstance: AppConfig = AppConfig.instance

        fun getInstance(): AppConfig = instance

        fun instance(): AppConfig = instance

        fun getLazyInstance(): AppConfig = instance

        fun instances(): AppConfig = instance
    }

    companion object {
        @JvmField
        val instance: AppConfig = AppConfig(VendorConfig.instance)
        @JvmField
        val lazyInstance: AppConfig = instance

        fun getInstance(): AppConfig = instance

        fun instance(): AppConfig = instance
    }
}
