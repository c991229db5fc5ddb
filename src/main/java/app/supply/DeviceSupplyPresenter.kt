/*
 * Presents a device's consumable supplies: it fetches supply stats through a weakly held
 * DeviceController, orders or synthesizes three entries, and caches them in the controller's
 * device store. It also picks a catalog device image with a bundled fallback, and sends a level
 * change for one supply category.
 */
package app.supply

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import activity.BaseViewModel
import app.device.DeviceCatalog
import app.device.DeviceColor
import app.device.DeviceController
import app.device.getConnectionType
import com.dorrinia.android.common_models.moshi.DeviceMoshi
import com.dorrinia.android.common_models.moshi.SupplyCategoryMoshi
import com.dorrinia.android.common_models.moshi.SupplyDetailMoshi
import com.dorrinia.android.common_models.moshi.SupplyMoshi
import com.dorrinia.android.common_models.moshi.SupplyStatMoshi
import com.dorrinia.android.robohome.BaseApplication
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference
import com.dorrinia.android.cloudservice.exceptions.InvalidDeviceInfoException
import io.reactivex.Completable
import io.reactivex.Single

class DeviceSupplyPresenter : BaseViewModel() {

    /**
     * Held weakly so the presenter never keeps the controller alive; a cleared or unset reference
     * makes the fetch calls end in InvalidDeviceInfoException.
     */
    var deviceRef: WeakReference<DeviceController>? = null

    var device: DeviceMoshi? = null

    var supplies: List<SupplyMoshi>? = null

    private fun buildSupplies(stat: SupplyStatMoshi): List<SupplyMoshi> {
        val supplies = ArrayList<SupplyMoshi>()
        // A non-empty stat list must hold at least three entries; indices 0, 2, 1 are taken in
        // that order, so one or two entries throw IndexOutOfBoundsException.
        if (!stat.stat.isEmpty()) {
            supplies.add(stat.stat[0])
            supplies.add(stat.stat[2])
            supplies.add(stat.stat[1])
        } else {
            // With no stats, three placeholder entries are built in category order 0, 2, 1,
            // matching the reordering above; the L makes each product a Long.
            val filter = SupplyMoshi(SupplyCategoryMoshi(0, "FILTER"),
                    SupplyDetailMoshi(0, "FILTER", 18000 * 30000L, 100, "2017-08-04T03:06:59.684+0000"))
            val brushBar = SupplyMoshi(SupplyCategoryMoshi(2, "BRUSHBAR"),
                    SupplyDetailMoshi(2, "BRUSHBAR", 36000 * 30000L, 100, "2017-08-07T07:06:58.269+0000"))
            val sideBrush = SupplyMoshi(SupplyCategoryMoshi(1, "SIDEBRUSH"),
                    SupplyDetailMoshi(1, "SIDEBRUSH", 24000 * 30000L, 100, "2017-11-10T07:04:04.126+0000"))
            supplies.add(filter)
            supplies.add(brushBar)
            supplies.add(sideBrush)
        }
        // The store update is skipped when the controller is gone, but the list is still returned.
        deviceRef?.get()?.deviceStore?.let { it.supplyMoshis = supplies }
        return supplies
    }

    fun fetchSupplies(deviceId: String): Single<List<SupplyMoshi>> {
        return deviceRef?.get()?.let {
            it.getConnectionType().getSupplyStats(deviceId).map { buildSupplies(it) }
        } ?: Single.error(InvalidDeviceInfoException())
    }

    fun loadDeviceBitmap(context: Context): Bitmap {
        var bitmap: Bitmap? = null
        val productLine = device?.manufacturerId
        val generation = device?.modelId
        // Both ids are needed for the catalog lookup; otherwise the placeholder is returned.
        if (productLine != null && generation != null) {
            bitmap = DeviceCatalog.instance.getDeviceBitmap(productLine, generation, DeviceColor.fromLabel(device?.properties?.get("color")))
        }
        val bitmapOptions = BitmapFactory.Options()
        bitmapOptions.inJustDecodeBounds = false
        // Sample size 2 decodes the placeholder at half width and half height, a quarter of the
        // pixels.
        bitmapOptions.inSampleSize = 2
        bitmapOptions.inPurgeable = true
        val defaultBitmap = BitmapFactory.decodeResource(BaseApplication.getInstance().resources, R.mipmap.default_device, bitmapOptions)
        return bitmap ?: defaultBitmap
    }

    fun fetchStatus(deviceId: String, category: Int): Completable {
        return deviceRef?.get()?.let {
            it.getConnectionType().setDeviceLevel(deviceId,category)
        } ?: Completable.error(InvalidDeviceInfoException())
    }

    override fun release() {

    }

    /**
     * False when the reference is unset or cleared or isTrial is null; otherwise the device's
     * isTrial value.
     */
    val isOnline: Boolean get() {
        return  deviceRef?.get()?.device?.isTrial?:false
    }

}
