// Stand-in for the app's wrapper of the WeChat SDK (not served by any registry), compiled with the
// app: only the members the login widget and the share screen call.
package wechat;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * The WeChat SDK's entry point for one context. Without the SDK, WeChat is never available, a
 * sign-in does nothing and a share sends nothing.
 */
public class WechatShareHelper implements WechatLoginApi {
    public WechatShareHelper(Context context) {
    }

    /** True when WeChat is installed and the SDK registered the app with it. */
    public boolean isAvailable() {
        return false;
    }

    @Override
    public void login() {
    }

    /** Sends the image to a WeChat chat. */
    public void shareToWechat(Bitmap bitmap) {
    }

    /** Posts the image to WeChat Moments. */
    public void shareToMoments(Bitmap bitmap) {
    }
}
