package app.share

import android.content.Context
import android.graphics.Bitmap
import java.lang.ref.WeakReference

/** View model of the share screen; the drawing and saving live in ShareImageRenderer. */
class ShareViewModel : ShareImageRenderer() {
    /** Held weakly, as ShareWidget holds it, so the view model does not keep the screen alive. */
    private var delegate: WeakReference<ShareDelegate>? = null

    /**
     * Also supplies the context the renderer loads resources with. The application context is
     * kept, as the view model outlives the screen.
     */
    fun setDelegate(delegate: ShareDelegate) {
        this.delegate = WeakReference(delegate)
        (delegate as? Context)?.let { context = it.applicationContext }
    }

    /** The 650px image; a finished session adds the area and time figures. */
    fun renderShareBitmap(isFinished: Boolean): Bitmap? = renderSmallShareImage(isFinished)

    /** The 2400px image. No QR code is bundled with the app, so the QR band is left out. */
    fun renderLargeShareBitmap(isFinished: Boolean): Bitmap? = renderLargeShareImage(isFinished, null)
}
