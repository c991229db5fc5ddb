package app.share

import android.graphics.Bitmap
import com.dorrinia.android.robohome.BaseApplication
import java.lang.ref.WeakReference

/**
 * View model of the map share screen (ShareActivity): the renderer's images under the names the
 * screen uses. Resources are loaded through the application, so the renderer always has a context.
 */
class ShareViewModel : ShareImageRenderer() {
    /** Held weakly so the view model does not keep the screen alive. */
    private var delegate: WeakReference<ShareDelegate>? = null

    init {
        context = BaseApplication.getInstance()
    }

    fun setDelegate(delegate: ShareDelegate) {
        this.delegate = WeakReference(delegate)
    }

    /** The 650px-wide image; isFinished adds the cleaned area and time. */
    fun renderShareBitmap(isFinished: Boolean): Bitmap = renderSmallShareImage(isFinished)

    /** The 2400px-wide image, without a QR code band. */
    fun renderLargeShareBitmap(isFinished: Boolean): Bitmap = renderLargeShareImage(isFinished, null)
}
