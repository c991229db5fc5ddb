package com.dorrinia.android.robohome.views.share

import android.Manifest.permission
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.device.DeviceSessionManager
import app.ui.TitleBarPart
import com.dorrinia.android.robohome.views.AppDriver
import com.tesla.android.vacuum.goog.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.robot.RobotStandIn
import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * The share screen's share button, reached from the device screen's share button: the picture
 * made of the map is saved to the gallery and offered to other apps.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareActivityTest {
    /** MediaStore, giving every inserted image the id 1. */
    class Gallery : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every insert yields the table URI with id 1. The test registers its output stream for
         * that URI and expects it in the share intent.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, "1")
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri) = "image/png"
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private val deviceId = UUID.randomUUID().toString()
    /**
     * Null until the robot is created, so tearDown stops only a robot that exists.
     */
    private var robot: RobotStandIn? = null

    @After
    fun tearDown() = AppDriver.stopRobots(listOfNotNull(robot))

    @Test
    fun theMapPictureIsSavedToTheGalleryAndShared() {
        AppDriver.freshInstall(AppDriver.DEVICE_CENTER)
        val owner = AppDriver.account("sal@example.com", "secret-9")["user_id"] as String
        robot = AppDriver.robot(owner, deviceId, "Hall")
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        val image = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")
        val stored = ByteArrayOutputStream()
        // Whatever the app writes to the image URI through the content resolver lands in stored,
        // which is decoded below.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerOutputStream(image, stored)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE)

        val center = AppDriver.signIn("sal@example.com", "secret-9")
        val cards = AppDriver.laidOut(center.findViewById<RecyclerView>(R.id.recycler_devices)!!)
        AppDriver.waitUntil("the card") { cards.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.text_device_name)?.text == "Hall" }
        cards.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.image_device)!!.performClick()
        val device = AppDriver.next(center, "com.dorrinia.android.robohome.views.device.DeviceActivity")
        // The share picture is drawn from the map, so the title bar is tapped only once the
        // device's map data reports ready.
        AppDriver.waitUntil("the map") { DeviceSessionManager.instance.findDeviceRefById(deviceId)?.get()?.deviceStore?.mapData?.isReady == true }
        AppDriver.tapTitleBar(device, TitleBarPart.RIGHT_BUTTON_ONE)
        val share = AppDriver.next(device, ShareActivity::class.java.name)

        share.findViewById<View>(R.id.google_share_constraint)!!.performClick()
        val chooser = shadowOf(share).nextStartedActivity!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(image, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        // The run's 2400 x 4240 picture, the map filling 2400 x 3200 below its 560 px header.
        val saved = BitmapFactory.decodeByteArray(stored.toByteArray(), 0, stored.size())
        assertEquals(2400, saved.width)
        assertEquals(4240, saved.height)
        // The map is scaled without filtering to its 2400 x 3200 place in the picture, so each
        // sampled pixel keeps an exact source colour.
        val map = Bitmap.createScaledBitmap((share.findViewById<ImageView>(R.id.map_iv)!!.drawable as BitmapDrawable).bitmap, 2400, 3200, false)
        // This samples a 20 x 20 grid at the centres of the 120 x 160 cells of the scaled map. So
        // x runs 60, 180, ... 2340 and y runs 80, 240, ... 3120.
        val opaque = (0 until 20).flatMap { i -> (0 until 20).map { j -> 60 + i * 120 to 80 + j * 160 } }
            .filter { (x, y) -> Color.alpha(map.getPixel(x, y)) == 255 }
        assertTrue("the map has opaque points", opaque.isNotEmpty())
        // Each saved pixel sits 560 px lower, so the sample (60, 80) is compared with the saved
        // pixel at (60, 640).
        for ((x, y) in opaque) assertEquals(map.getPixel(x, y), saved.getPixel(x, 560 + y))
    }
}
