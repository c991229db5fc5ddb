/*
 * Binds each supported shopping app to a ShopAppConfig holding its package id and the app and web
 * links for the three supply items, all read from ShopLink so every URL string is defined in one
 * place.
 */
package app.supply

enum class ShopPlatform(val config: ShopAppConfig) {

    TMALL(ShopAppConfig(
            appId = "com.tmall.wireless",
            mobileFilterUrl = ShopLink.TMALL_MOBILE_FILTER.url,
            webFilterUrl = ShopLink.TMALL_WEB_FILTER.url,
            mobileBrushBarUrl = ShopLink.TMALL_MOBILE_BRUSH_BAR.url,
            webBrushBarUrl = ShopLink.TMALL_WEB_BRUSH_BAR.url,
            mobileSideBrushUrl = ShopLink.TMALL_MOBILE_SIDE_BRUSH.url,
            webSideBrushUrl = ShopLink.TMALL_WEB_SIDE_BRUSH.url
    )),

    /**
     * The web fallbacks here reuse the TMALL_WEB_* entries, since ShopLink defines no separate web
     * item links for this platform.
     */
    TAOBAO(ShopAppConfig(
            appId = "com.taobao.taobao",
            mobileFilterUrl = ShopLink.TAOBAO_MOBILE_FILTER.url,
            webFilterUrl = ShopLink.TMALL_WEB_FILTER.url,
            mobileBrushBarUrl = ShopLink.TAOBAO_MOBILE_BRUSH_BAR.url,
            webBrushBarUrl = ShopLink.TMALL_WEB_BRUSH_BAR.url,
            mobileSideBrushUrl = ShopLink.TAOBAO_MOBILE_SIDE_BRUSH.url,
            webSideBrushUrl = ShopLink.TMALL_WEB_SIDE_BRUSH.url
    )),

    /**
     * Unlike TAOBAO, every web link here comes from this platform's own ShopLink entries.
     */
    JD(ShopAppConfig(
            appId = "com.jingdong.app.mall",
            mobileFilterUrl = ShopLink.JD_MOBILE_FILTER.url,
            webFilterUrl = ShopLink.JD_WEB_FILTER.url,
            mobileBrushBarUrl = ShopLink.JD_MOBILE_BRUSH_BAR.url,
            webBrushBarUrl = ShopLink.JD_WEB_BRUSH_BAR.url,
            mobileSideBrushUrl = ShopLink.JD_MOBILE_SIDE_BRUSH.url,
            webSideBrushUrl = ShopLink.JD_WEB_SIDE_BRUSH.url
    ));

}
