/*
 * Derives every brand and variant flag from one fixed build name, teslaGoogle, and holds them in a
 * lazily created singleton. The vendor is resolved through Vendor.fromName. The init block then
 * fills in the name, the per-brand booleans and the grouped flags from it once. The methods below
 * only read these values.
 */
package app.config

import java.util.Locale

class VendorConfig private constructor() {
    
    /**
     * Must stay declared above the init block, since properties and init blocks run in declaration
     * order and init reads vendor.
     */
    val vendor: Vendor = Vendor.fromName("teslaGoogle")
    val name: String
    
    // Vendor identification
    val isRobohome: Boolean
    val isLambot: Boolean
    val isJdlam: Boolean
    val isBanggood: Boolean
    val isTesla: Boolean
    val isTocmoc: Boolean
    val isOpove: Boolean
    private val isBebot: Boolean
    val isZoozee: Boolean
    val isSumec: Boolean
    val isKacotbor: Boolean
    val isTrisa: Boolean
    val isZelmer: Boolean
    val isTakeone: Boolean
    
    val hasSpecialModel: Boolean
    val isLegacy: Boolean
    val isCloudBrand: Boolean
    
    // Variant identification  
    val isDomestic: Boolean
    val isGoogle: Boolean
    
    val isNotRobohome: Boolean
    val isSupported: Boolean
    
    private var _isFlagged: Boolean = false
    val isFlagged: Boolean get() = _isFlagged
    
    fun isStandardModel(): Boolean {
        return vendor == Vendor.LAMBOT || vendor == Vendor.ROBOHOME || vendor == Vendor.TESLA
    }
    
    /**
     * All 14 Vendor constants are listed, so this returns true for any vendor.
     */
    fun isSupportedModel(): Boolean {
        return vendor == Vendor.LAMBOT || vendor == Vendor.JDLAM || vendor == Vendor.BANGGOOD ||
               vendor == Vendor.TESLA || vendor == Vendor.BEBOT || vendor == Vendor.OPOVE ||
               vendor == Vendor.ROBOHOME || vendor == Vendor.TOCMOC || vendor == Vendor.ZOOZEE ||
               vendor == Vendor.SUMEC || vendor == Vendor.KACOTBOR || vendor == Vendor.TRISA ||
               vendor == Vendor.ZELMER || vendor == Vendor.TAKEONE
    }
    
    /**
     * True for LAMBOT, TRISA or ZOOZEE; with the fixed TESLA vendor it is false.
     */
    fun needsDomesticFix(): Boolean {
        return isLambot || isTrisa || isZoozee
    }
    
    fun needsCompatFix(): Boolean {
        return isLambot || isRobohome || isZoozee
    }
    
    /**
     * Traced for TESLA: name is TESLARSiQ5; isTesla, hasSpecialModel and isCloudBrand are true;
     * isLegacy and isRobohome are false.
     */
    init {
        name = when (vendor) {
            Vendor.LAMBOT -> "Lambot"
            Vendor.JDLAM -> "JdSelected"
            Vendor.BANGGOOD -> "BlitzWolf"
            Vendor.TESLA -> "TESLARSiQ5"
            Vendor.OPOVE -> "OPOVE"
            Vendor.BEBOT -> "Bebot"
            Vendor.TOCMOC -> "Tocmoc"
            Vendor.ZOOZEE -> "Zoozee"
            Vendor.SUMEC -> "Sumec"
            Vendor.KACOTBOR -> "Kacotbor"
            Vendor.ZELMER -> "Zelmer"
            Vendor.TRISA -> "Trisa"
            Vendor.TAKEONE -> "TakeOne"
            else -> "RoboHome"
        }
        
        isRobohome = vendor == Vendor.ROBOHOME
        isLambot = vendor == Vendor.LAMBOT
        isJdlam = vendor == Vendor.JDLAM
        isBanggood = vendor == Vendor.BANGGOOD
        isTesla = vendor == Vendor.TESLA
        isTocmoc = vendor == Vendor.TOCMOC
        isOpove = vendor == Vendor.OPOVE
        isBebot = vendor == Vendor.BEBOT
        isZoozee = vendor == Vendor.ZOOZEE
        isSumec = vendor == Vendor.SUMEC
        isKacotbor = vendor == Vendor.KACOTBOR
        isTrisa = vendor == Vendor.TRISA
        isZelmer = vendor == Vendor.ZELMER
        isTakeone = vendor == Vendor.TAKEONE
        
        // TRISA counts as a cloud brand below but not as a special model here; the two groups
        // otherwise hold the same brands.
        hasSpecialModel = isBanggood || isTesla || isOpove || isBebot || isTocmoc || 
                         isZoozee || isSumec || isKacotbor || isZelmer || isTesla || isTakeone
        isLegacy = isRobohome || isLambot || isJdlam
        isCloudBrand = isBanggood || isTesla || isTocmoc || isOpove || isBebot || 
                      isZoozee || isSumec || isKacotbor || isZelmer || isTrisa || isTakeone

        // The same constant is lowercased to teslagoogle, so isGoogle is true and isDomestic
        // false.
        val dev = "teslaGoogle".lowercase(Locale.ROOT)
        isDomestic = dev.contains("domestic")
        isGoogle = dev.contains("google")
        
        isNotRobohome = !isRobohome
        // Set unconditionally; AppInitializer gates Sentry setup on this flag.
        isSupported = true
        
    }
    
    companion object {
        /**
         * The holder object is initialised on first access, so the constructor runs once, on the
         * first read of instance.
         */
        val instance: VendorConfig by lazy { InstanceHolder.instance }
    }
    
    private object InstanceHolder {
        val instance = VendorConfig()
    }
}
