package app.alexa

import android.os.Build
import com.dorrinia.android.robohome.BaseApplication

/**
 * Identifies this client to the cloud: the app's package and the phone it runs on.
 */
class UserAgentInfo {
    fun userAgent(): String = BaseApplication.getInstance().packageName

    fun userAgentExtra(): String = "Android/" + Build.VERSION.RELEASE + " Phone/" + Build.BRAND + "-" + Build.MODEL
}
