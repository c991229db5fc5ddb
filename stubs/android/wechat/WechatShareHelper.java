// Stand-in for the app's wrapper of the WeChat SDK (not served by any registry), compiled with the
// app: only the members the login widget calls.
package wechat;

import android.content.Context;

/**
 * The WeChat SDK's entry point for one context. Without the SDK, WeChat is never available and a
 * sign-in does nothing.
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
}
