// Stand-in for the app's wrapper of the WeChat SDK (not served by any registry), compiled with the
// app: only the members the login widget calls.
package wechat;

/** Starts a WeChat sign-in. */
public interface WechatLoginApi {
    void login();
}
