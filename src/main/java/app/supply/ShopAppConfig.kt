package app.supply

/**
 * One shop's links for the three supplies: the shop app's package name with its deep links, and
 * the web pages used when the app is not installed.
 */
class ShopAppConfig(
        appId: String,
        mobileFilterUrl: String,
        val webFilterUrl: String,
        mobileBrushBarUrl: String,
        val webBrushBarUrl: String,
        mobileSideBrushUrl: String,
        val webSideBrushUrl: String
) {
    val packageName: String = appId
    val appFilterUrl: String = mobileFilterUrl
    val appBrushBarUrl: String = mobileBrushBarUrl
    val appSideBrushUrl: String = mobileSideBrushUrl
}
