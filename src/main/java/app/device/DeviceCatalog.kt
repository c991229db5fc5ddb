/*
 * Builds, once per process, a catalog that maps each vendor code to its model codes and cleaning
 * types, taken from that vendor's model enum, and loads a list of manufacturer configurations from
 * a raw JSON resource. Later lookups only read these two data sets. getDeviceBitmap picks a model
 * image or color variant and falls back to bundled defaults. getProductLine returns a model's
 * cleaning type, defaulting to SDP. getGeneration dispatches to the vendor's own enum, and
 * supportsFeature checks the JSON configuration. Both data sets are filled in the constructor,
 * which runs on first access to instance, so the application context must be available by then.
 */
package app.device

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.collection.ArraySet
import app.config.AppConfig
import app.config.Vendor
import app.device.ModelFamily as CleanMode
import app.device.Generation as ModelGeneration
import com.dorrinia.android.robohome.BaseApplication
import com.dorrinia.android.robohome.service.device.ManufacturerConfigModel
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.tesla.android.vacuum.goog.R
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.reflect.ParameterizedType

/**
 * 设备目录（单例）。
 */
class DeviceCatalog private constructor() {

    /**
     * Filled once in init from buildGroups and only read afterwards; each entry pairs a vendor
     * code with its model set.
     */
    private val trackGroups = mutableListOf<ManufacturerData>()
    /**
     * Null when the resource was empty or could not be read or parsed; supportsFeature then
     * answers false for every query.
     */
    private val manufacturerConfigs: List<ManufacturerConfigModel>?

    init {
        val json = StringBuilder()
        var configs: List<ManufacturerConfigModel>? = null
        try {
            // The resource is read line by line and joined with no separators, which JSON
            // tolerates because line breaks are only whitespace between tokens.
            val inputStream1: InputStream =
                BaseApplication.globalContext.resources.openRawResource(R.raw.device_config)
            val br = BufferedReader(InputStreamReader(inputStream1))
            val lines: List<String> = br.readLines()
            for (line in lines) {
                json.append(line)
            }
            br.close()
            val jsonStr = json.toString()
            // An empty resource leaves configs null instead of handing empty input to Moshi, which
            // would throw.
            if (jsonStr.isNotEmpty()) {
                // The list type is built at runtime because generic arguments are erased, and
                // Moshi needs the element type to build the adapter.
                val type: ParameterizedType = Types.newParameterizedType(
                    MutableList::class.java,
                    ManufacturerConfigModel::class.java
                )
                val moshi: Moshi = Moshi.Builder().build()
                // fromJson can also return null for a JSON null literal, which leaves the
                // configuration absent just as a failure would.
                configs = moshi.adapter<List<ManufacturerConfigModel>>(type).fromJson(jsonStr)
            }
        } catch (e: Exception) {
            // 读取或解析失败时不使用厂商配置
        }
        // Assigned after the try so that this val is set exactly once, whether parsing succeeded
        // or not.
        manufacturerConfigs = configs
        // The groups come from the enums alone, so they exist even when the JSON configuration is
        // missing.
        trackGroups.addAll(buildGroups())
    }

    /** 构建分组数据。 */
    private fun buildGroups(): Set<ManufacturerData> {
        val out = ArraySet<ManufacturerData>()
        // Every VendorId entry gets a group, including vendors without a branch below; those fall
        // to else and get an empty model set, so lookups for them find the vendor but no model.
        VendorId.entries.forEach { vendor ->
            val models = ArraySet<DeviceModelData>()
            val pool = ArraySet<ModelSpec>()

            when (vendor) {
                VendorId.DORRINIA -> pool += RobotModel.entries
                VendorId.CANBOT -> pool += SdpModel.entries
                VendorId.CSJ -> pool += SnowmanModel.entries
                VendorId.FMART -> pool += FmartModel.entries
                VendorId.GOERTEK -> pool += Bd100Model.entries
                VendorId.LAMBOT -> pool += ModelCode.entries
                VendorId.BLITZWOLF -> pool += VacuumVariant.entries
                VendorId.TESLA -> pool += IqModel.entries
                VendorId.OPOVE -> pool += ClearoboModel.entries
                VendorId.TOCMOC -> pool += DeviceVariant.entries
                VendorId.ZOOZEE -> pool += Z70Model.entries
                VendorId.SUMEC -> pool += R5Model.entries
                VendorId.KAYKYA -> pool += VacuumModel.entries
                VendorId.TAKEONE -> pool += S8Model.entries
                VendorId.TRISA -> pool += TBot1Model.entries
                VendorId.ZELMER -> pool += ZVC4050RModel.entries
                else -> {}
            }

            // Each enum entry's size becomes the model number that later lookups compare against;
            // for example, BD100 becomes model 0xBD10 with type SDP.
            pool.forEach { spec -> models.add(DeviceModelData(spec.size, spec.cleaningType)) }
            out.add(ManufacturerData(manufacturer = vendor.code, models = models))
        }
        return out
    }

    /** 获取设备主体图片。 */
    fun getDeviceBitmap(manufacturerId: Int, modelNumber: Int, deviceColor: DeviceColor?): Bitmap {
        // Either value ends up null when the vendor or model code is unknown, and that leads
        // straight to the default image below.
        val manufacturerData = trackGroups.firstOrNull { it.manufacturer == manufacturerId }
        val modelData = manufacturerData?.models?.firstOrNull { it.modelNumber == modelNumber }

        var bitmap: Bitmap? = null
        val appConfig = AppConfig.instance

        // With a special-model configuration, an image is taken only when the device belongs to
        // the vendor of the app's configured brand and a color is given. Without a color nothing
        // is found here, and the default applies.
        if (appConfig.hasSpecialModel) {
            // Configured brands without a branch here are treated as LAMBOT.
            val expectedVendor = when (appConfig.vendor) {
                Vendor.BANGGOOD -> VendorId.BLITZWOLF
                Vendor.BEBOT -> VendorId.BEBOT
                Vendor.OPOVE -> VendorId.OPOVE
                Vendor.TESLA -> VendorId.TESLA
                Vendor.TOCMOC -> VendorId.TOCMOC
                Vendor.ZOOZEE -> VendorId.ZOOZEE
                Vendor.SUMEC -> VendorId.SUMEC
                Vendor.KACOTBOR -> VendorId.KAYKYA
                Vendor.TAKEONE -> VendorId.TAKEONE
                Vendor.TRISA -> VendorId.TRISA
                Vendor.ZELMER -> VendorId.ZELMER
                else -> VendorId.LAMBOT
            }

            if (manufacturerData != null && manufacturerData.manufacturer == expectedVendor.code) {
                if (modelData != null) {
                    bitmap = deviceColor?.let { modelData.variants?.get(it) }?.bitmap
                }
            }
        } else {
            if (modelData != null) {
                // Without a special-model configuration, a null color selects the model's base
                // image and a color selects that color's variant, if one exists.
                bitmap = if (deviceColor == null) {
                    modelData.image?.bitmap
                } else {
                    modelData.variants?.get(deviceColor)?.bitmap
                }
            }
        }

        // Fallback: in Lambot, Robohome or Jdlam builds, a LAMBOT device gets default_device for
        // the four listed codes and default_device_2 for any other code. Every remaining case gets
        // default_device_2.
        if (bitmap == null) {
            bitmap = if ((appConfig.isLambot || appConfig.isRobohome || appConfig.isJdlam)
                && manufacturerId == VendorId.LAMBOT.code
            ) {
                when (modelNumber) {
                    ModelCode.LBPVCN1.codeValue(),
                    ModelCode.LBPVCN1S.codeValue(),
                    ModelCode.LBPVEN1.codeValue(),
                    ModelCode.LBPVEU1.codeValue() -> {
                        BitmapFactory.decodeResource(BaseApplication.globalContext.resources, R.mipmap.default_device)
                    }
                    else -> BitmapFactory.decodeResource(BaseApplication.globalContext.resources, R.mipmap.default_device_2)
                }
            } else {
                if (appConfig.isTesla) {
                    BitmapFactory.decodeResource(BaseApplication.globalContext.resources, R.mipmap.default_device_2)
                } else {
                    BitmapFactory.decodeResource(BaseApplication.globalContext.resources, R.mipmap.default_device_2)
                }
            }
        }
        return bitmap
    }

    /** 获取产品线类型。 */
    fun getProductLine(productId: Int?, modelId: Int?): CleanMode {
        // A null productId or modelId matches nothing, so the result falls back to SDP. For
        // example, DORRINIA's code with 0xEA11 finds RobotModel.VACUUM and returns VACUUM, while
        // an unknown model returns SDP.
        val data = trackGroups
            .firstOrNull { productId != null && it.manufacturer == productId }
            ?.models
            ?.firstOrNull { modelId != null && it.modelNumber == modelId }
        return data?.type ?: CleanMode.SDP
    }

    /** 获取模型世代。 */
    fun getGeneration(vendorCode: Int?, modelCode: Int?): ModelGeneration? {
        // A missing code on either side means the device cannot be identified, so no generation is
        // reported.
        if (vendorCode == null || modelCode == null) return null
        // Vendors without a branch here (DORRINIA, CANBOT, CSJ, FMART, GOERTEK) have no generation
        // and yield null. The model code is looked up only within its vendor's enum, because codes
        // repeat across vendors (0x200 is used by R5Model, S8Model and IqModel).
        return when (VendorId.fromCode(vendorCode)) {
            VendorId.LAMBOT -> ModelCode.fromCode(modelCode)?.generation
            VendorId.BLITZWOLF -> VacuumVariant.fromCode(modelCode)?.generation
            VendorId.TESLA -> IqModel.findByCode(modelCode)?.generation
            VendorId.OPOVE -> ClearoboModel.fromCode(modelCode)?.generation
            VendorId.TOCMOC -> DeviceVariant.findByCode(modelCode)?.generation
            VendorId.ZOOZEE -> Z70Model.findBySize(modelCode)?.generation
            VendorId.SUMEC -> R5Model.findByCode(modelCode)?.generation
            VendorId.KAYKYA -> VacuumModel.fromPower(modelCode)?.generation
            VendorId.TAKEONE -> S8Model.findByCode(modelCode)?.generation
            VendorId.TRISA -> TBot1Model.findBySize(modelCode)?.generation
            VendorId.ZELMER -> ZVC4050RModel.findBySize(modelCode)?.generation
            // BEBOT is resolved through BrVacuumType here, even though buildGroups adds no models
            // for it.
            VendorId.BEBOT -> BrVacuumType.fromCode(modelCode)?.generation
            else -> null
        }
    }

    /** 是否支持指定指令。 */
    fun supportsFeature(feature: RobotCommand, manufacturerId: Int, modelId: Int): Boolean {
        // Only the JSON configuration is consulted, not trackGroups. A missing configuration,
        // manufacturer or model returns false instead of raising an error.
        val model = manufacturerConfigs
            ?.firstOrNull { it.manufacturerId == manufacturerId }
            ?.models
            ?.firstOrNull { it.modelId == modelId }
            ?: return false
        // A feature counts as supported only if it appears in the model's fixed feature list.
        return model.getFixedFeatures().contains(feature)
    }

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so the catalog, together with its resource read
         * and parse, is built once on first use even if the first calls are concurrent.
         */
        private val _instance: Lazy<DeviceCatalog> = lazy { SingletonHolder.get() }
        val instance: DeviceCatalog
            get() = _instance.value
    }

    /**
     * INSTANCE is created when this holder is initialized, which happens on the first get() call
     * made from the lazy block.
     */
    private object SingletonHolder {
        private val INSTANCE = DeviceCatalog()
        fun get(): DeviceCatalog = INSTANCE
    }
}
