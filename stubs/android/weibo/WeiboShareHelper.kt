// Stand-in for the app's wrapper around the Sina Weibo share SDK (com.sina.weibo.sdk), which no
// registry serves. Weibo is never available on this host: isAvailable() is false and share()
// sends nothing.
package weibo

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap

class WeiboShareHelper(context: Context) {
    fun isAvailable(): Boolean = false

    fun share(activity: Activity, bitmap: Bitmap) {}
}
