/*
 * Shows a help guide chosen by vendor and language in a WebView, and falls back to a not-found
 * layout with a retry button when loading fails. onCreate binds the views and reads the
 * discover-device flag. It also turns three inputs into one address in helpUrl: the HELP_TYPE
 * intent extra, the vendor from the app feature flags and the current app language. setupWebView
 * then configures the WebView and installs a client that switches between the page and the
 * not-found layout, hands phone and mail links to other apps and keeps other links in the same
 * view. It then loads helpUrl. The retry button reruns setupWebView, and ProgressWebChromeClient
 * dismisses a progress dialog when a load completes.
 */
package com.dorrinia.android.robohome.views.help

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.constraintlayout.widget.ConstraintLayout
import app.binding.HelpBinding
import app.config.AppConfig
import app.config.LanguageManager
import app.config.Vendor
import app.ui.ProgressDialog
import app.ui.TitleBarListener
import app.ui.TitleBarPart
import activity.BaseActivity
import app.logging.Logger.log
import com.dorrinia.android.robohome.views.controls.CenterToolbar

/**
 * Receives title bar taps and hosts the help WebView; the fields below are filled in onCreate and
 * read by the WebView clients later.
 */
class HelpActivity : BaseActivity(), TitleBarListener {

    /**
     * Bound in onCreate from the inflated layout; these are lateinit, so any use before onCreate
     * has bound them throws.
     */
    private lateinit var toolbar: CenterToolbar
    private lateinit var webView: WebView
    /**
     * Shown in place of the WebView after a load error; the button inside the same layout reruns
     * setupWebView.
     */
    private lateinit var notFoundConstraint: ConstraintLayout
    /**
     * Read from the intent in onCreate; while true, each finished, error-free page load runs a
     * script that clicks a guide topic.
     */
    private var discoverDevice: Boolean = false

    /**
     * Names compared as strings with the HELP_MODEL_TYPE extra; only the first constant's name is
     * checked, so any other value, or no value, selects the second model's device guide.
     */
    enum class TeslaModel {
        TESLA_iQ500,
        TESLA_iQ600
    }

    /**
     * Sent by name in the HELP_TYPE extra and parsed with valueOf, so renaming a constant breaks
     * callers that still send the old name.
     */
    enum class HelpType {
        USER_HELP, VACUUM_DEVICE_HELP, SDP_DEVICE_HELP
    }

    /**
     * Device guide address for each vendor and language, read through getUrl; some constants hold
     * the same address, so either one opens the same page.
     */
    enum class VacuumDeviceHelpUrl(private val url: String) {
        LAMBOT_Vacuum_DEVICE_HELP_EN("https://www.help-center.example/mount/vendor_a/EN/device_guide"),
        LAMBOT_Vacuum_DEVICE_HELP_CN("https://www.help-center.example/mount/vendor_a/device_guide"),
        JXLAMBOT_Vacuum_DEVICE_HELP_EN("https://www.help-center.example/mount/vendor_a/retail/device_guide"),
        JXLAMBOT_Vacuum_DEVICE_HELP_CN("https://www.help-center.example/mount/vendor_a/retail/device_guide"),
        BANGGOOD_Vacuum_DEVICE_HELP("https://www.help-center.example/mount/vendor_b/device_guide"),
        TESLA_Vacuum_DEVICE_HELP_CS("https://www.help-center.example/mount/vendor_c/device_guide/"),
        TESLA_Vacuum_DEVICE_600_HELP_CS("https://www.help-center.example/mount/vendor_c/device_guide_600"),
        TESLA_Vacuum_DEVICE_HELP_PL("https://www.help-center.example/mount/vendor_c_pl/device_guide"),
        TESLA_Vacuum_DEVICE_600_HELP_PL("https://www.help-center.example/mount/vendor_c_pl/device_guide_600"),
        TESLA_Vacuum_DEVICE_HELP_EN("https://www.help-center.example/mount/vendor_c/EN/device_guide"),
        TESLA_Vacuum_DEVICE_600_HELP_EN("https://www.help-center.example/mount/vendor_c/EN/device_guide_600"),
        OPOVE_Vacuum_DEVICE_HELP("https://www.help-center.example/mount/vendor_d/device_guide"),
        BEBOT_Vacuum_DEVICE_HELP("https://www.help-center.example/mount/vendor_e/device_guide"),
        TOCMOC_VACUUM_DEVICE_HELP_EN("https://www.help-center.example/mount/vendor_f/EN/device_guide"),
        TOCMOC_VACUUM_DEVICE_HELP_JP("https://www.help-center.example/mount/vendor_f/JP/device_guide"),
        ZOOZEE_VACUUM_DEVICE_HELP_EN("https://www.help-center.example/mount/vendor_g/device_guide"),
        SUMEC_DEVICE_HELP("https://www.help-center.example/mount/vendor_h/device_guide"),
        TRISA_DEVICE_HELP("https://www.help-center.example/mount/vendor_i/EN/device_guide"),
        TRISA_DEVICE_HELP_DE("https://www.help-center.example/mount/vendor_i/DE/device_guide"),
        TRISA_DEVICE_HELP_FR("https://www.help-center.example/mount/vendor_i/FR/device_guide"),
        TRISA_DEVICE_HELP_IT("https://www.help-center.example/mount/vendor_i/IT/device_guide"),
        TRISA_DEVICE_HELP_ES("https://www.help-center.example/mount/vendor_i/ES/device_guide"),
        TAKEONE_DEVICE_HELP_JP("https://www.help-center.example/mount/vendor_j/JP/device_guide"),
        ZELMER_DEVICE_HELP_EN("https://www.help-center.example/mount/vendor_k/EN/device_guide"),
        ZELMER_DEVICE_HELP_PL("https://www.help-center.example/mount/vendor_k/PL/device_guide"),
        ZELMER_DEVICE_HELP_DE("https://www.help-center.example/mount/vendor_k/DE/device_guide"),
        ZELMER_DEVICE_HELP_CZ("https://www.help-center.example/mount/vendor_k/CZ/device_guide"),
        ZELMER_DEVICE_HELP_SK("https://www.help-center.example/mount/vendor_k/SK/device_guide"),
        ZELMER_DEVICE_HELP_HU("https://www.help-center.example/mount/vendor_k/HU/device_guide"),
        ZELMER_DEVICE_HELP_RO("https://www.help-center.example/mount/vendor_k/RO/device_guide"),
        ZELMER_DEVICE_HELP_UK("https://www.help-center.example/mount/vendor_k/UK/device_guide"),
        ZELMER_DEVICE_HELP_BG("https://www.help-center.example/mount/vendor_k/BG/device_guide"),
        ZELMER_DEVICE_HELP_RU("https://www.help-center.example/mount/vendor_k/RU/device_guide");

        fun getUrl() = url
    }

    /**
     * Addresses for the SDP_DEVICE_HELP type, with only an English and a Chinese entry.
     */
    enum class SdpHelpUrl(private val url: String) {
        SDP_DEVICE_HELP_EN("https://www.help-center.example/mount/SDP/EN/user_guide"),
        SDP_DEVICE_HELP_CN("https://www.help-center.example/mount/SDP/user_guide");

        fun getUrl() = url
    }

    /**
     * User guide address for each vendor and language; in onCreate some vendors are given entries
     * declared for another vendor.
     */
    enum class UserHelpUrl(private val url: String) {
        ROBOHOME_USER_HELP_EN("https://www.help-center.example/mount/robot/EN/user_guide"),
        ROBOHOME_USER_HELP_CN("https://www.help-center.example/mount/robot/user_guide"),
        LAMBOT_USER_HELP_EN("https://www.help-center.example/mount/vendor_a/EN/user_guide"),
        LAMBOT_USER_HELP_CN("https://www.help-center.example/mount/vendor_a/user_guide"),
        JXLAMBOT_USER_HELP_EN("https://www.help-center.example/mount/vendor_a/retail/user_guide"),
        JXLAMBOT_USER_HELP_CN("https://www.help-center.example/mount/vendor_a/retail/user_guide"),
        BANGGOOD_USER_HELP("https://www.help-center.example/mount/vendor_b/user_guide"),
        TESLA_USER_HELP_CS("https://www.help-center.example/mount/vendor_c/user_guide/"),
        TESLA_USER_HELP_PL("https://www.help-center.example/mount/vendor_c_pl/user_guide"),
        TESLA_USER_HELP_EN("https://www.help-center.example/mount/vendor_c/EN/user_guide"),
        OPOVE_USER_HELP("https://www.help-center.example/mount/vendor_d/user_guide"),
        BEBOT_USER_HELP("https://www.help-center.example/mount/vendor_e/user_guide"),
        TOCMOC_USER_HELP_EN("https://www.help-center.example/mount/vendor_f/EN/user_guide"),
        TOCMOC_USER_HELP_JP("https://www.help-center.example/mount/vendor_f/JP/user_guide"),
        SUMEC_USER_HELP("https://www.help-center.example/mount/vendor_h/user_guide"),
        TRISA_USER_HELP("https://www.help-center.example/mount/vendor_i/EN/user_guide"),
        TRISA_USER_HELP_DE("https://www.help-center.example/mount/vendor_i/DE/user_guide"),
        TRISA_USER_HELP_FR("https://www.help-center.example/mount/vendor_i/FR/user_guide"),
        TRISA_USER_HELP_IT("https://www.help-center.example/mount/vendor_i/IT/user_guide"),
        TAKEONE_USER_HELP_EN("https://www.help-center.example/mount/vendor_j/JP/user_guide"),
        ZELMER_USER_HELP_EN("https://www.help-center.example/mount/vendor_k/EN/user_guide"),
        ZELMER_USER_HELP_PL("https://www.help-center.example/mount/vendor_k/PL/user_guide"),
        ZELMER_USER_HELP_DE("https://www.help-center.example/mount/vendor_k/DE/user_guide"),
        ZELMER_USER_HELP_CZ("https://www.help-center.example/mount/vendor_k/CZ/user_guide"),
        ZELMER_USER_HELP_SK("https://www.help-center.example/mount/vendor_k/SK/user_guide"),
        ZELMER_USER_HELP_HU("https://www.help-center.example/mount/vendor_k/HU/user_guide"),
        ZELMER_USER_HELP_RO("https://www.help-center.example/mount/vendor_k/RO/user_guide"),
        ZELMER_USER_HELP_UK("https://www.help-center.example/mount/vendor_k/UK/user_guide"),
        ZELMER_USER_HELP_BG("https://www.help-center.example/mount/vendor_k/BG/user_guide"),
        ZELMER_USER_HELP_RU("https://www.help-center.example/mount/vendor_k/RU/user_guide");

        fun getUrl() = url
    }

    /**
     * Chosen once in onCreate and loaded again as is on every retry; stays null when no help type
     * was passed.
     */
    private var helpUrl: String? = null

    /**
     * Only the back part of the title bar closes the activity; taps on any other part are ignored.
     */
    override fun onTitleBarAction(element: TitleBarPart) {
        when (element) {
            TitleBarPart.BACK -> {
                finish()
            }
            else -> {
            }
        }
    }

    /**
     * The views must be bound before setupWebView runs, because it reads the lateinit fields, and
     * helpUrl must be chosen first, because setupWebView loads it. The language is read once, so
     * changing it while this screen is open does not reselect the guide.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val lan = LanguageManager.getInstance(this).language

        val binding = HelpBinding.inflate(layoutInflater)
        setContentView(binding.root)
        toolbar = binding.helpToolbar
        webView = binding.helpWebView
        notFoundConstraint = binding.helpLayout
        // Routes title bar taps to onTitleBarAction.
        toolbar.setDelegate(this)
        binding.notFoundButton.setOnClickListener { onRetryClick(it) }

        // A missing extra gives null and no address; a string that names no HelpType constant
        // makes valueOf throw IllegalArgumentException, and onCreate fails.
        val helpType = intent.getStringExtra(HELP_TYPE)?.let { HelpType.valueOf(it) }
        when (helpType) {
            HelpType.USER_HELP -> {
                // The vendor comes from the app-wide feature flags, not from the intent, so the
                // same HELP_TYPE opens a different guide in each vendor build. The language checks
                // fall back to the English address for any language not listed.
                when (AppConfig.FeatureFlags.getLazyInstance().vendor) {
                    Vendor.ROBOHOME -> {
                        if (lan == LanguageManager.Language.CHINESE) {
                            helpUrl = UserHelpUrl.ROBOHOME_USER_HELP_CN.getUrl()
                        } else {
                            helpUrl = UserHelpUrl.ROBOHOME_USER_HELP_EN.getUrl()
                        }
                    }
                    Vendor.LAMBOT -> {
                        if (lan == LanguageManager.Language.CHINESE) {
                            helpUrl = UserHelpUrl.LAMBOT_USER_HELP_CN.getUrl()
                        } else {
                            helpUrl = UserHelpUrl.LAMBOT_USER_HELP_EN.getUrl()
                        }
                    }
                    Vendor.JDLAM -> {
                        if (lan == LanguageManager.Language.CHINESE) {
                            helpUrl = UserHelpUrl.JXLAMBOT_USER_HELP_CN.getUrl()
                        } else {
                            helpUrl = UserHelpUrl.JXLAMBOT_USER_HELP_EN.getUrl()
                        }
                    }
                    Vendor.BANGGOOD -> {
                        helpUrl = UserHelpUrl.BANGGOOD_USER_HELP.getUrl()
                    }
                    Vendor.TESLA -> {
                        // Polish has its own guide, while Czech and Slovak share one, so a Slovak
                        // user gets the Czech-language address; every other language, German
                        // included, gets English.
                        helpUrl = when (lan) {
                            LanguageManager.Language.POLISH -> {
                                UserHelpUrl.TESLA_USER_HELP_PL.getUrl()
                            }
                            LanguageManager.Language.CZECH, LanguageManager.Language.SLOVAK -> {
                                UserHelpUrl.TESLA_USER_HELP_CS.getUrl()
                            }
                            else -> {
                                UserHelpUrl.TESLA_USER_HELP_EN.getUrl()
                            }
                        }
                    }
                    Vendor.OPOVE -> {
                        helpUrl = UserHelpUrl.OPOVE_USER_HELP.getUrl()
                    }
                    Vendor.BEBOT -> {
                        helpUrl = UserHelpUrl.BEBOT_USER_HELP.getUrl()
                    }
                    Vendor.TOCMOC -> {
                        helpUrl = if (lan == LanguageManager.Language.JAPANESE) {
                            UserHelpUrl.TOCMOC_USER_HELP_JP.getUrl()
                        } else {
                            UserHelpUrl.TOCMOC_USER_HELP_EN.getUrl()
                        }
                    }
                    // Reuses an English user guide entry declared for a different vendor; the
                    // language is not consulted.
                    Vendor.ZOOZEE -> {
                        helpUrl = UserHelpUrl.LAMBOT_USER_HELP_EN.getUrl()
                    }
                    Vendor.SUMEC -> {
                        helpUrl = UserHelpUrl.SUMEC_USER_HELP.getUrl()
                    }
                    Vendor.KACOTBOR -> {
                        helpUrl = UserHelpUrl.LAMBOT_USER_HELP_EN.getUrl()
                    }
                    // Only German, French and Italian have their own user guide here; Spanish,
                    // which the device guide branch below handles, falls to the English default.
                    Vendor.TRISA -> {
                        helpUrl = when (lan) {
                            LanguageManager.Language.GERMAN -> {
                                UserHelpUrl.TRISA_USER_HELP_DE.getUrl()
                            }
                            LanguageManager.Language.FRENCH -> {
                                UserHelpUrl.TRISA_USER_HELP_FR.getUrl()
                            }
                            LanguageManager.Language.ITALIAN -> {
                                UserHelpUrl.TRISA_USER_HELP_IT.getUrl()
                            }
                            else -> {
                                UserHelpUrl.TRISA_USER_HELP.getUrl()
                            }
                        }
                    }
                    // The language is not consulted; one address serves every user of this vendor.
                    Vendor.TAKEONE -> {
                        helpUrl = UserHelpUrl.TAKEONE_USER_HELP_EN.getUrl()
                    }
                    Vendor.ZELMER -> {
                        // Six languages map to their own guide; any other language value falls to
                        // the English address.
                        helpUrl = when (lan) {
                            LanguageManager.Language.GERMAN -> {
                                UserHelpUrl.ZELMER_USER_HELP_DE.getUrl()
                            }
                            LanguageManager.Language.POLISH -> {
                                UserHelpUrl.ZELMER_USER_HELP_PL.getUrl()
                            }
                            LanguageManager.Language.CZECH -> {
                                UserHelpUrl.ZELMER_USER_HELP_CZ.getUrl()
                            }
                            LanguageManager.Language.SLOVAK -> {
                                UserHelpUrl.ZELMER_USER_HELP_SK.getUrl()
                            }
                            LanguageManager.Language.HUNGARIAN -> {
                                UserHelpUrl.ZELMER_USER_HELP_HU.getUrl()
                            }
                            LanguageManager.Language.ROMANIAN -> {
                                UserHelpUrl.ZELMER_USER_HELP_RO.getUrl()
                            }
                            else -> {
                                UserHelpUrl.ZELMER_USER_HELP_EN.getUrl()
                            }
                        }
                    }
                }
            }
            // The same vendor-then-language choice as the user guide branch, now for device
            // guides; the first case serves two vendors with one pair of addresses.
            HelpType.VACUUM_DEVICE_HELP -> {
                when (AppConfig.FeatureFlags.getLazyInstance().vendor) {
                    Vendor.ROBOHOME, Vendor.LAMBOT -> {
                        if (lan == LanguageManager.Language.CHINESE) {
                            helpUrl = VacuumDeviceHelpUrl.LAMBOT_Vacuum_DEVICE_HELP_CN.getUrl()
                        } else {
                            helpUrl = VacuumDeviceHelpUrl.LAMBOT_Vacuum_DEVICE_HELP_EN.getUrl()
                        }
                    }
                    Vendor.JDLAM -> {
                        if (lan == LanguageManager.Language.CHINESE) {
                            helpUrl = VacuumDeviceHelpUrl.JXLAMBOT_Vacuum_DEVICE_HELP_CN.getUrl()
                        } else {
                            helpUrl = VacuumDeviceHelpUrl.JXLAMBOT_Vacuum_DEVICE_HELP_EN.getUrl()
                        }
                    }
                    Vendor.BANGGOOD -> {
                        helpUrl = VacuumDeviceHelpUrl.BANGGOOD_Vacuum_DEVICE_HELP.getUrl()
                    }
                    Vendor.TESLA -> {
                        // The model extra is compared by name; when it is missing it is null,
                        // matches nothing and selects the second model's guide. Example: Slovak
                        // with no model extra takes the Czech/Slovak branch and gets the second
                        // model's Czech-language guide.
                        val teslaModel = intent.getStringExtra(HELP_MODEL_TYPE)
                        if (lan == LanguageManager.Language.POLISH) {
                            if (teslaModel == TeslaModel.TESLA_iQ500.name) {
                                helpUrl = VacuumDeviceHelpUrl.TESLA_Vacuum_DEVICE_HELP_PL.getUrl()
                            } else {
                                helpUrl = VacuumDeviceHelpUrl.TESLA_Vacuum_DEVICE_600_HELP_PL.getUrl()
                            }
                        } else if (lan == LanguageManager.Language.CZECH || lan == LanguageManager.Language.SLOVAK) {
                            if (teslaModel == TeslaModel.TESLA_iQ500.name) {
                                helpUrl = VacuumDeviceHelpUrl.TESLA_Vacuum_DEVICE_HELP_CS.getUrl()
                            } else {
                                helpUrl = VacuumDeviceHelpUrl.TESLA_Vacuum_DEVICE_600_HELP_CS.getUrl()
                            }
                        } else {
                            if (teslaModel == TeslaModel.TESLA_iQ500.name) {
                                helpUrl = VacuumDeviceHelpUrl.TESLA_Vacuum_DEVICE_HELP_EN.getUrl()
                            } else {
                                helpUrl =
                                    VacuumDeviceHelpUrl.TESLA_Vacuum_DEVICE_600_HELP_EN.getUrl()
                            }
                        }
                    }
                    Vendor.OPOVE -> {
                        helpUrl = VacuumDeviceHelpUrl.OPOVE_Vacuum_DEVICE_HELP.getUrl()
                    }
                    Vendor.BEBOT -> {
                        helpUrl = VacuumDeviceHelpUrl.BEBOT_Vacuum_DEVICE_HELP.getUrl()
                    }
                    Vendor.TOCMOC -> {
                        helpUrl =
                            if (lan == LanguageManager.Language.JAPANESE) {
                                VacuumDeviceHelpUrl.TOCMOC_VACUUM_DEVICE_HELP_JP.getUrl()
                            } else {
                                VacuumDeviceHelpUrl.TOCMOC_VACUUM_DEVICE_HELP_EN.getUrl()
                            }
                    }
                    Vendor.ZOOZEE -> {
                        helpUrl = VacuumDeviceHelpUrl.ZOOZEE_VACUUM_DEVICE_HELP_EN.getUrl()
                    }
                    Vendor.SUMEC -> {
                        helpUrl = VacuumDeviceHelpUrl.SUMEC_DEVICE_HELP.getUrl()
                    }
                    Vendor.KACOTBOR -> {
                        helpUrl = VacuumDeviceHelpUrl.LAMBOT_Vacuum_DEVICE_HELP_EN.getUrl()
                    }
                    // Unlike the user guide branch, Spanish has its own device guide here.
                    Vendor.TRISA -> {
                        helpUrl = when (lan) {
                            LanguageManager.Language.GERMAN -> {
                                VacuumDeviceHelpUrl.TRISA_DEVICE_HELP_DE.getUrl()
                            }
                            LanguageManager.Language.FRENCH -> {
                                VacuumDeviceHelpUrl.TRISA_DEVICE_HELP_FR.getUrl()
                            }
                            LanguageManager.Language.ITALIAN -> {
                                VacuumDeviceHelpUrl.TRISA_DEVICE_HELP_IT.getUrl()
                            }
                            LanguageManager.Language.SPANISH -> {
                                VacuumDeviceHelpUrl.TRISA_DEVICE_HELP_ES.getUrl()
                            }
                            else -> {
                                VacuumDeviceHelpUrl.TRISA_DEVICE_HELP.getUrl()
                            }
                        }
                    }
                    Vendor.TAKEONE -> {
                        helpUrl = VacuumDeviceHelpUrl.TAKEONE_DEVICE_HELP_JP.getUrl()
                    }
                    Vendor.ZELMER -> {
                        helpUrl = when (lan) {
                            LanguageManager.Language.GERMAN -> {
                                VacuumDeviceHelpUrl.ZELMER_DEVICE_HELP_DE.getUrl()
                            }
                            LanguageManager.Language.POLISH -> {
                                VacuumDeviceHelpUrl.ZELMER_DEVICE_HELP_PL.getUrl()
                            }
                            LanguageManager.Language.CZECH -> {
                                VacuumDeviceHelpUrl.ZELMER_DEVICE_HELP_CZ.getUrl()
                            }
                            LanguageManager.Language.SLOVAK -> {
                                VacuumDeviceHelpUrl.ZELMER_DEVICE_HELP_SK.getUrl()
                            }
                            LanguageManager.Language.HUNGARIAN -> {
                                VacuumDeviceHelpUrl.ZELMER_DEVICE_HELP_HU.getUrl()
                            }
                            LanguageManager.Language.ROMANIAN -> {
                                VacuumDeviceHelpUrl.ZELMER_DEVICE_HELP_RO.getUrl()
                            }
                            else -> {
                                VacuumDeviceHelpUrl.ZELMER_DEVICE_HELP_EN.getUrl()
                            }
                        }
                    }
                }
            }
            // Ignores the vendor entirely; only Chinese gets its own address, and all other
            // languages get English.
            HelpType.SDP_DEVICE_HELP -> {
                if (lan == LanguageManager.Language.CHINESE) {
                    helpUrl = SdpHelpUrl.SDP_DEVICE_HELP_CN.getUrl()
                } else {
                    helpUrl = SdpHelpUrl.SDP_DEVICE_HELP_EN.getUrl()
                }
            }
            null -> {
            }
        }

        // Defaults to false when the extra is absent; the client reads this field each time
        // onPageFinished runs.
        discoverDevice = intent.getBooleanExtra(HELP_TOPIC_DISCOVER_DEVICE, false)

        // Logs the chosen address, and prints the string null when no help type was given.
        log(helpUrl.toString())

        setupWebView()
    }

    /**
     * Called from onCreate and again on every retry. Each call reapplies the settings, installs a
     * new WebViewClient and a new ProgressWebChromeClient, then loads helpUrl if one was chosen.
     * The new client starts with failed set to false, so a retry can show the page again after an
     * earlier error.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView.settings.apply {
            // Together with useWideViewPort, the page is laid out at its viewport width and then
            // zoomed out to fit the screen.
            loadWithOverviewMode = true
            useWideViewPort = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            // Needed for the javascript: URL that onPageFinished loads to click a guide topic;
            // without it that click would not run.
            javaScriptEnabled = true
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }

        webView.scrollBarStyle = WebView.SCROLLBARS_INSIDE_OVERLAY
        // This client is used only until the next setupWebView call, which replaces it.
        webView.webViewClient = object : WebViewClient() {

            // Set by onReceivedError and never cleared on this instance; it stops any later
            // onPageFinished, such as the one for about:blank, from showing the WebView again.
            private var failed = false

            // Runs for every resource the page requests, not only for top-level pages.
            override fun onLoadResource(view: WebView?, url: String?) {
                super.onLoadResource(view, url)

                // Only when the feature flag for that vendor is on: a resource whose URL starts
                // with the fixed prefix in the check stops the current load and is handed to an
                // outside app through ACTION_VIEW.
                if (AppConfig.FeatureFlags.getLazyInstance().isTesla) {
                    if (url?.startsWith("https://www.vendor-c-shop.example") == true) {
                        view?.stopLoading()
                        val intent2 = Intent(Intent.ACTION_VIEW).apply {
                            data = Uri.parse(url)
                        }
                        startActivity(intent2)
                        return
                    }
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Returns early after an error, so the about:blank load that onReceivedError
                // starts does not bring the blank WebView back.
                if (failed) return
                // A finished load shows the page and hides the not-found layout, unless this
                // client has seen an error.
                webView.visibility = View.VISIBLE
                notFoundConstraint.visibility = View.GONE

                // Opens the fifth topic of the guide list
                if (discoverDevice && view != null) {
                    // The script takes the element with id app, then its first p-user-guide
                    // element and that element's first list element, and clicks the li at index 4.
                    // It runs after every finished load while discoverDevice is true, not just the
                    // first one.
                    view.loadUrl("javascript:document.getElementById(\"app\").getElementsByClassName(\"p-user-guide\")[0].getElementsByClassName(\"list\")[0].querySelectorAll(\"li\")[4].click()")
                }
            }

            // With this WebResourceRequest form, the callback can run for a failing subresource as
            // well as for the main page, and either case switches to the not-found layout.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                failed = true
                webView.visibility = View.GONE
                notFoundConstraint.visibility = View.VISIBLE
                // Replaces the failed content; the onPageFinished this load triggers returns early
                // because failed is already true.
                webView.loadUrl("about:blank")
            }

            // Decides where link navigations go; returning true means the WebView does not load
            // the URL on its own.
            override fun shouldOverrideUrlLoading(
                view: WebView?, request: WebResourceRequest?
            ): Boolean {
                // A request without a URL returns false and leaves the navigation to the WebView.
                val url = request?.url?.toString() ?: return false

                // Phone links open the dialer with the number filled in. If no app handles
                // ACTION_DIAL, the exception is only logged, and true is still returned, so the
                // page stays where it is.
                if (url.startsWith("tel:")) {
                    val intent =
                        Intent(Intent.ACTION_DIAL, Uri.parse(url))
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        log(e.toString())
                    }
                    return true
                }

                // Strips the seven-character mailto: prefix, so a link mailto:xyz puts xyz as the
                // only entry of EXTRA_EMAIL; anything after the address, such as a query, stays in
                // that entry.
                if (url.startsWith("mailto:")) {
                    val intent =
                        Intent(Intent.ACTION_SEND)
                    intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(url.substring(7, url.length)))
                    intent.type = "application/octet-stream"
                    startActivity(intent)
                    return true
                }

                // Every other link loads in this same WebView rather than in an outside browser;
                // the true returned below stops the WebView from loading it a second time.
                request?.url?.toString()?.let { url ->
                    view?.loadUrl(url)
                }

                return true
            }
        }

        // A new dialog is built on each setupWebView call; ProgressWebChromeClient only ever
        // dismisses it.
        val dialog = ProgressDialog.Builder(this).create()
        webView.webChromeClient = ProgressWebChromeClient(dialog)

        // When no help type was given, helpUrl is null, nothing is loaded and the WebView keeps
        // its initial state.
        if (helpUrl != null) {
            webView.loadUrl(helpUrl!!)
        }
    }

    /**
     * Bound to the not-found button; reruns the whole setup, which brings a fresh client and loads
     * helpUrl again.
     */
    private fun onRetryClick(view: View) {
        setupWebView()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Intent extra keys: callers put a HelpType name under HELP_TYPE, a boolean under
     * HELP_TOPIC_DISCOVER_DEVICE and a model constant name under HELP_MODEL_TYPE.
     */
    companion object {
        const val HELP_TYPE = "com.dorrinia.android.robohome.intent.help_type"
        const val HELP_TOPIC_DISCOVER_DEVICE =
            "com.dorrinia.android.robohome.intent.help.topic.discover_device"
        const val HELP_MODEL_TYPE = "com.dorrinia.android.robohome.intent.help.model_type"
    }

    /**
     * Holds the dialog passed in by setupWebView and dismisses it once the page reports 100
     * percent progress. Lower values are ignored, so a load that stops early leaves the dialog as
     * it is.
     */
    class ProgressWebChromeClient(private val dialog: ProgressDialog) : WebChromeClient() {

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            if (newProgress == 100) {
                dialog.dismiss()
            }
        }
    }
}
