package app.share

import android.content.ContentProvider
import android.content.ContentValues
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareViewModelTest {
    private class Screen : ContextWrapper(RuntimeEnvironment.getApplication()), ShareDelegate {
        override fun onShareRequested() {}
        override fun shareToWechat() {}
        override fun shareToMoments() {}
        override fun shareToWeibo() {}
    }

    /** MediaStore, giving every inserted image the id 1. */
    class Gallery : ContentProvider() {
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, "1")
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri) = "image/png"
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun theRenderedMapIsSavedAsTheImageToShare() {
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        val stored = ByteArrayOutputStream()
        shadowOf(RuntimeEnvironment.getApplication().contentResolver)
            .registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), stored)
        val viewModel = ShareViewModel()
        viewModel.setDelegate(Screen())
        viewModel.mapBitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

        // No robot attached: the plain 650 x 800 image, the map filling its top 750 px.
        val uri = viewModel.saveImageToGallery(viewModel.renderShareBitmap(false)!!, "img")
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), uri)
        val saved = BitmapFactory.decodeByteArray(stored.toByteArray(), 0, stored.size())
        assertEquals(650, saved.width)
        assertEquals(800, saved.height)
        assertEquals(Color.RED, saved.getPixel(325, 375))
    }
}
