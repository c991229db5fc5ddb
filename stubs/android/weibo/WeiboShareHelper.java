// Stand-in for the app's wrapper of the Weibo SDK (not served by any registry), compiled with the
// app: only the members the map share screen calls.
package weibo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * The Weibo SDK's share entry for one context. Without the SDK nothing is shared; the share screen
 * offers Weibo only when the Weibo app is installed.
 */
public class WeiboShareHelper {
    public WeiboShareHelper(Context context) {
    }

    /** Hands the image to the Weibo app for a new post. */
    public void share(Activity activity, Bitmap image) {
    }
}
