/*
 * Shows a step-by-step usage guide in an embedded WebView. Each step loads one page from the
 * GuideStep or TeslaGuideStep entries, and the current app language picks which address of that
 * entry is used. The integer step is the shared state: each show* method sets it to a fixed number
 * and loads that step's page, the OK button moves it through the intro steps, and both buttons
 * report it to the callback. A caller attaches a GuideCallback with setDelegate, may set the
 * finished flag, and then calls showUseSkillGuide or another show* method before the user taps
 * anything. The Tesla feature flag, read on each call, chooses both the step set and which
 * languages get their own pages.
 */
package com.dorrinia.android.robohome.views.guide

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import app.binding.GuideWidgetBinding
import app.config.LanguageManager
import app.config.AppConfig
import com.tesla.android.vacuum.goog.R
import guide.GuideCallback
import guide.GuideStep.*
import guide.TeslaGuideStep
import java.lang.ref.WeakReference

/**
 * The widget listens to its own two buttons, so onClick tells them apart by view id rather than by
 * reference.
 */
class GuideWidget : FrameLayout, View.OnClickListener {
    /**
     * Used when the view is inflated from XML; it passes zero for both the default style attribute
     * and the style resource, so no default style is applied.
     */
    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0, 0)

    /**
     * The four-argument FrameLayout super constructor exists only from API 21. This body runs
     * after the property initializers below, so delegate, step and finished already hold their
     * start values when the views are bound.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        // The layout is inflated with attachToParent set to true, so its views become children of
        // this FrameLayout. The binding object itself is not kept; only the three views taken from
        // it are.
        GuideWidgetBinding.inflate(LayoutInflater.from(context), this, true).also {
            webView = it.guideWebView
            okButton = it.okButton
            startButton = it.startButton

            // Both buttons route to onClick, which matches R.id.btn_guide_start and
            // R.id.btn_guide_ok; a view carrying any other id matches neither branch and its tap
            // is ignored.
            okButton.setOnClickListener(this)
            startButton.setOnClickListener(this)
        }
    }

    /**
     * Held weakly so the widget does not keep the callback alive; when this is null or its
     * referent has been collected, every useDelegate call silently does nothing.
     */
    private var delegate: WeakReference<GuideCallback>? = null

    fun setDelegate(delegate: WeakReference<GuideCallback>?) {
        // Replaces any earlier reference; passing null detaches the callback entirely.
        this.delegate = delegate
    }

    /**
     * Current guide position. It is 0 until a show* method runs, 1 to 6 during the intro sequence
     * driven by the OK button, and 7 to 14 for the single-feature pages. Both buttons pass this
     * value to onStep.
     */
    private var step = 0

    // When set, step 5 of the non-Tesla guide shows the quick-explore page instead of ending
    private var finished = false
    /**
     * Assigned in the constructor body from the binding; reading these views before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var webView: WebView
    private lateinit var okButton: Button
    private lateinit var startButton: Button

    fun clearPage() = webView.run {
        // Stops any load in progress and then loads an empty address. step, finished and the
        // button states are left untouched, so a later show* call must set its own step.
        stopLoading()
        loadUrl("")
    }

    /**
     * Read only in the non-Tesla branches of the OK handler at steps 4 and 5, so Tesla guides
     * ignore it. With the flag set, the OK button keeps its look at step 4 and is restyled at step
     * 5 instead.
     */
    fun setFinished(finished: Boolean) {
        this.finished = finished
    }

    /**Step9 绘制房间*/
    fun showDrawGuide() = webView.run {
        // This method has no Tesla branch, so whatever the feature flag says it loads the DRAW
        // page from GuideStep. Because step becomes 9, a later OK tap skips the increment and the
        // page switch and reports onStep(9).
        step = 9
        // The language is looked up on every call, so a language change takes effect on the next
        // page this widget loads.
        when (LanguageManager.getInstance(this@GuideWidget.context).language) {
            LanguageManager.Language.CHINESE ->
                loadUrl(DRAW.getInfo().chinese())
            LanguageManager.Language.GERMAN ->
                loadUrl(DRAW.getInfo().german())
            else ->
                loadUrl(DRAW.getInfo().other())
        }
    }

    /**Step1 APP 使用*/
    fun showUseSkillGuide() {
        // Starts the intro sequence at step 1; each OK tap then moves it through steps 2 to 5 and
        // on to 6.
        step = 1
        // Only the button text is set here; its colour, its background and the start button's
        // visibility keep whatever earlier steps gave them.
        okButton.text = resources.getString(R.string.activity_add_new_device_button_next)
        // The Tesla path has its own czech page and sends every other language to the other
        // address. The non-Tesla path has chinese and german pages instead. For example, a Tesla
        // build running in German gets the other page.
        if (AppConfig.FeatureFlags.getLazyInstance().isTesla) {
            when (LanguageManager.getInstance(context).language) {
                LanguageManager.Language.CZECH ->
                    webView.loadUrl(TeslaGuideStep.USE_SKILL.getInfo().czech())

                else ->
                    webView.loadUrl(TeslaGuideStep.USE_SKILL.getInfo().other())
            }
        } else {
            when (LanguageManager.getInstance(context).language) {

                LanguageManager.Language.CHINESE ->
                    webView.loadUrl(USE_SKILL.getInfo().chinese())

                LanguageManager.Language.GERMAN ->
                    webView.loadUrl(USE_SKILL.getInfo().german())

                else ->
                    webView.loadUrl(USE_SKILL.getInfo().other())
            }
        }
    }

    /**Step12 禁区*/
    fun showForbiddenGuide() = webView.run {
        // Same flag and language split as showUseSkillGuide, using the FORBIDDEN entries; unlike
        // that method, it leaves the button text unchanged.
        step = 12
        if (AppConfig.FeatureFlags.getLazyInstance().isTesla) {
            when (LanguageManager.getInstance(this@GuideWidget.context).language) {
                LanguageManager.Language.CZECH ->
                    loadUrl(TeslaGuideStep.FORBIDDEN.getInfo().czech())

                else ->
                    loadUrl(TeslaGuideStep.FORBIDDEN.getInfo().other())
            }
        } else {
            when (LanguageManager.getInstance(this@GuideWidget.context).language) {

                LanguageManager.Language.CHINESE ->
                    loadUrl(FORBIDDEN.getInfo().chinese())

                LanguageManager.Language.GERMAN ->
                    loadUrl(FORBIDDEN.getInfo().german())

                else ->
                    loadUrl(FORBIDDEN.getInfo().other())
            }
        }
    }

    /**Step14 加载地图*/
    fun showLoadMapGuide() = webView.run {
        // Same split using the LOAD_MAP entries. Step 14 is the highest number any show* method
        // sets.
        step = 14
        if (AppConfig.FeatureFlags.getLazyInstance().isTesla) {
            when (LanguageManager.getInstance(this@GuideWidget.context).language) {
                LanguageManager.Language.CZECH ->
                    loadUrl(TeslaGuideStep.LOAD_MAP.getInfo().czech())

                else ->
                    loadUrl(TeslaGuideStep.LOAD_MAP.getInfo().other())
            }
        } else {
            when (LanguageManager.getInstance(this@GuideWidget.context).language) {

                LanguageManager.Language.CHINESE ->
                    loadUrl(LOAD_MAP.getInfo().chinese())

                LanguageManager.Language.GERMAN ->
                    loadUrl(LOAD_MAP.getInfo().german())

                else ->
                    loadUrl(LOAD_MAP.getInfo().other())
            }
        }
    }

    /**Step13 手动扫地*/
    fun showManualSweepGuide() = webView.run {
        // Like showDrawGuide, this has no Tesla branch and always loads from GuideStep, here the
        // MANUAL_SWEEP entry.
        step = 13
        when (LanguageManager.getInstance(this@GuideWidget.context).language) {
            LanguageManager.Language.CHINESE ->
                loadUrl(MANUAL_SWEEP.getInfo().chinese())
            LanguageManager.Language.GERMAN ->
                loadUrl(MANUAL_SWEEP.getInfo().german())
            else ->
                loadUrl(MANUAL_SWEEP.getInfo().other())
        }
    }

    /**Step10 分房间扫地*/
    fun showSmartPartitionGuide() = webView.run {
        // Same split using the SMART_PARTITION entries; an OK tap on this page reports onStep(10).
        step = 10
        if (AppConfig.FeatureFlags.getLazyInstance().isTesla) {
            when (LanguageManager.getInstance(this@GuideWidget.context).language) {
                LanguageManager.Language.CZECH ->
                    loadUrl(TeslaGuideStep.SMART_PARTITION.getInfo().czech())

                else ->
                    loadUrl(TeslaGuideStep.SMART_PARTITION.getInfo().other())
            }
        } else {
            when (LanguageManager.getInstance(this@GuideWidget.context).language) {

                LanguageManager.Language.CHINESE ->
                    loadUrl(SMART_PARTITION.getInfo().chinese())
                LanguageManager.Language.GERMAN ->
                    loadUrl(SMART_PARTITION.getInfo().german())
                else ->
                    loadUrl(SMART_PARTITION.getInfo().other())
            }
        }
    }

    /**Step8 指定区域扫地*/
    fun showRegionGuide() = webView.run {
        // Same split using the REGION entries; an OK tap on this page reports onStep(8).
        step = 8
        if (AppConfig.FeatureFlags.getLazyInstance().isTesla) {
            when (LanguageManager.getInstance(this@GuideWidget.context).language) {
                LanguageManager.Language.CZECH ->
                    loadUrl(TeslaGuideStep.REGION.getInfo().czech())

                else ->
                    loadUrl(TeslaGuideStep.REGION.getInfo().other())
            }
        } else {
            when (LanguageManager.getInstance(this@GuideWidget.context).language) {

                LanguageManager.Language.CHINESE ->
                    loadUrl(REGION.getInfo().chinese())
                LanguageManager.Language.GERMAN ->
                    loadUrl(REGION.getInfo().german())

                else ->
                    loadUrl(REGION.getInfo().other())
            }
        }
    }

    /**Step7 定点扫地*/
    fun showSpotGuide() = webView.run {
        // Same split using the SPOT entries. Step 7 is the lowest of the feature steps, just above
        // the intro's final value of 6.
        step = 7
        if (AppConfig.FeatureFlags.getLazyInstance().isTesla) {
            when (LanguageManager.getInstance(this@GuideWidget.context).language) {
                LanguageManager.Language.CZECH ->
                    loadUrl(TeslaGuideStep.SPOT.getInfo().czech())

                else ->
                    loadUrl(TeslaGuideStep.SPOT.getInfo().other())
            }
        } else {
            when (LanguageManager.getInstance(this@GuideWidget.context).language) {

                LanguageManager.Language.CHINESE ->
                    loadUrl(SPOT.getInfo().chinese())
                LanguageManager.Language.GERMAN ->
                    loadUrl(SPOT.getInfo().german())
                else ->
                    loadUrl(SPOT.getInfo().other())
            }
        }
    }

    /**Step11 V形墙贴*/
    fun showVWallGuide() = webView.run {
        // Same split using the V_WALL entries; the braces around the Tesla cases do not change the
        // behaviour.
        step = 11
        if (AppConfig.FeatureFlags.getLazyInstance().isTesla) {
            when (LanguageManager.getInstance(this@GuideWidget.context).language) {
                LanguageManager.Language.CZECH -> {
                    loadUrl(TeslaGuideStep.V_WALL.getInfo().czech())
                }
                else -> {
                    loadUrl(TeslaGuideStep.V_WALL.getInfo().other())
                }
            }
        } else {
            when (LanguageManager.getInstance(this@GuideWidget.context).language) {
                LanguageManager.Language.CHINESE ->
                    loadUrl(V_WALL.getInfo().chinese())
                LanguageManager.Language.GERMAN ->
                    loadUrl(V_WALL.getInfo().german())
                else ->
                    loadUrl(V_WALL.getInfo().other())
            }
        }
    }

    /**
     * A null view, or a view with any other id, falls through both branches and nothing happens.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_guide_start -> {
                // onClose is sent before onStep, so the callback hears about closing first and
                // then which step the user was on. Each useDelegate call looks up the weak
                // reference again.
                useDelegate { onClose() }
                useDelegate { onStep(step) }
            }
            R.id.btn_guide_ok -> {
                // The increment stops at 6. Intro steps therefore run 1 to 6, while a feature step
                // such as 9 is left as it is. For example, a tap at step 3 makes step 4, which
                // loads FAN_AND_WATER.
                if (step < 6) step++
                when {
                    // Because step has already been advanced, each case below shows the page of
                    // the step just entered, not the one the user was looking at.
                    AppConfig.FeatureFlags.getLazyInstance().isTesla -> {
                        when (LanguageManager.getInstance(context).language) {
                            LanguageManager.Language.CZECH -> {
                                when (step) {
                                    2 ->
                                        webView.loadUrl(TeslaGuideStep.CLEAN_READ.getInfo().czech())
                                    3 ->
                                        webView.loadUrl(TeslaGuideStep.SWEEP.getInfo().czech())

                                    // At step 4 the OK button is relabelled with the skip string
                                    // and restyled. The colour comes from Resources.getColor below
                                    // API 23, because Context.getColor(int) only exists from that
                                    // level.
                                    4 -> {
                                        okButton.text =
                                            resources.getString(R.string.activity_launch_skip)
                                        val color =
                                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) context.resources.getColor(
                                                R.color.buttonMainNormal
                                            ) else context.getColor(R.color.buttonMainNormal)
                                        okButton.setTextColor(color)
                                        okButton.setBackgroundResource(R.drawable.activate_email_button_bg)
                                        webView.loadUrl(TeslaGuideStep.FAN_AND_WATER.getInfo().czech())
                                    }
                                    // On Tesla, step 5 loads no page and reports step 5 to the
                                    // callback. The next tap moves step to 6 and reaches the final
                                    // check at the bottom.
                                    5 ->
                                        useDelegate { onStep(step) }
                                    else -> {
                                    }
                                }
                            }
                            else -> {
                                // The same sequence as the czech branch, but loading the other
                                // addresses.
                                when (step) {
                                    2 ->
                                        webView.loadUrl(TeslaGuideStep.CLEAN_READ.getInfo().other())
                                    3 ->
                                        webView.loadUrl(TeslaGuideStep.SWEEP.getInfo().other())

                                    4 -> {
                                        okButton.text =
                                            resources.getString(R.string.activity_launch_skip)
                                        val color =
                                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) context.resources.getColor(
                                                R.color.buttonMainNormal
                                            ) else context.getColor(R.color.buttonMainNormal)
                                        okButton.setTextColor(color)
                                        okButton.setBackgroundResource(R.drawable.activate_email_button_bg)
                                        webView.loadUrl(TeslaGuideStep.FAN_AND_WATER.getInfo().other())
                                    }
                                    5 ->
                                        useDelegate { onStep(step) }
                                    else -> {
                                    }
                                }
                            }
                        }
                    }
                    else -> {
                        // The non-Tesla guide gives chinese and german their own pages and uses
                        // the other address for every remaining language.
                        when (LanguageManager.getInstance(context).language) {
                            LanguageManager.Language.CHINESE -> {
                                when (step) {
                                    2 ->
                                        webView.loadUrl(CLEAN_READ.getInfo().chinese())
                                    3 ->
                                        webView.loadUrl(SWEEP.getInfo().chinese())
                                    // The page is loaded first. The button is restyled here only
                                    // while finished is false, because with finished set the
                                    // restyle happens at step 5 instead.
                                    4 -> {
                                        webView.loadUrl(FAN_AND_WATER.getInfo().chinese())
                                        if (!finished) {
                                            okButton.text =
                                                resources.getString(R.string.activity_launch_skip)
                                            val color =
                                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) context.resources.getColor(
                                                    R.color.buttonMainNormal
                                                ) else context.getColor(R.color.buttonMainNormal)
                                            okButton.setTextColor(color)
                                            okButton.setBackgroundResource(R.drawable.activate_email_button_bg)
                                        }
                                    }
                                    // With finished set, step 5 shows the quick-explore page and
                                    // reveals the start button. The user can then tap start, which
                                    // sends onClose and onStep(5), or tap OK, which moves to 6.
                                    // Without finished, step 5 is reported straight to the
                                    // callback.
                                    5 -> {
                                        if (finished) {
                                            startButton.visibility = View.VISIBLE
                                            okButton.text =
                                                resources.getString(R.string.activity_launch_skip)
                                            val color =
                                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) context.resources.getColor(
                                                    R.color.buttonMainNormal
                                                ) else context.getColor(R.color.buttonMainNormal)
                                            okButton.setTextColor(color)
                                            okButton.setBackgroundResource(R.drawable.activate_email_button_bg)
                                            webView.loadUrl(QUICK_EXPLORE.getInfo().chinese())
                                        } else {
                                            useDelegate { onStep(step) }
                                        }
                                    }
                                    else -> {
                                    }
                                }
                            }
                            // This mirrors the chinese branch. The statements in step 5 come in a
                            // different order, but the visible result is the same.
                            LanguageManager.Language.GERMAN -> {
                                when (step) {
                                    2 ->
                                        webView.loadUrl(CLEAN_READ.getInfo().german())
                                    3 ->
                                        webView.loadUrl(SWEEP.getInfo().german())
                                    4 -> {
                                        webView.loadUrl(FAN_AND_WATER.getInfo().german())
                                        if (!finished) {
                                            okButton.text =
                                                resources.getString(R.string.activity_launch_skip)
                                            val color =
                                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) context.resources.getColor(
                                                    R.color.buttonMainNormal
                                                ) else context.getColor(R.color.buttonMainNormal)
                                            okButton.setTextColor(color)
                                            okButton.setBackgroundResource(R.drawable.activate_email_button_bg)
                                        }
                                }
                                    5 -> {
                                        if (finished) {
                                            okButton.text =
                                                resources.getString(R.string.activity_launch_skip)
                                            val color =
                                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) context.resources.getColor(
                                                    R.color.buttonMainNormal
                                                ) else context.getColor(R.color.buttonMainNormal)
                                            okButton.setTextColor(color)
                                            okButton.setBackgroundResource(R.drawable.activate_email_button_bg)
                                            startButton.visibility = View.VISIBLE
                                            webView.loadUrl(QUICK_EXPLORE.getInfo().german())
                                        } else {
                                            useDelegate { onStep(step) }
                                        }
                                    }
                                    else -> {
                                    }
                                }
                            }
                            else -> {
                                // This mirrors the chinese branch with the other addresses and
                                // covers every language that is neither Chinese nor German.
                                when (step) {
                                    2 ->
                                        webView.loadUrl(CLEAN_READ.getInfo().other())
                                    3 ->
                                        webView.loadUrl(SWEEP.getInfo().other())
                                    4 -> {
                                        webView.loadUrl(FAN_AND_WATER.getInfo().other())
                                        if (!finished) {
                                            okButton.text =
                                                resources.getString(R.string.activity_launch_skip)
                                            val color =
                                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) context.resources.getColor(
                                                    R.color.buttonMainNormal
                                                ) else context.getColor(R.color.buttonMainNormal)
                                            okButton.setTextColor(color)
                                            okButton.setBackgroundResource(R.drawable.activate_email_button_bg)
                                        }
                                    }
                                    5 -> {
                                        if (finished) {
                                            okButton.text =
                                                resources.getString(R.string.activity_launch_skip)
                                            val color =
                                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) context.resources.getColor(
                                                    R.color.buttonMainNormal
                                                ) else context.getColor(R.color.buttonMainNormal)
                                            okButton.setTextColor(color)
                                            okButton.setBackgroundResource(R.drawable.activate_email_button_bg)
                                            startButton.visibility = View.VISIBLE
                                            webView.loadUrl(QUICK_EXPLORE.getInfo().other())
                                        } else {
                                            useDelegate { onStep(step) }
                                        }
                                    }
                                    else -> {
                                    }
                                }
                            }
                        }
                    }
                }

                // This check runs after every OK tap. Once step is 6 or more, the start button is
                // hidden and the step is reported. For example, with finished set and step at 5, a
                // tap makes step 6, no case matches, the start button goes from visible to GONE,
                // and onStep(6) is sent. Later taps keep reporting 6, and on a feature page they
                // report its own number.
                if (step >= 6) {
                    if (startButton.visibility != View.GONE)
                        startButton.visibility = View.GONE
                    useDelegate { onStep(step) }
                }
            }
        }
    }

    /**
     * Inline, so the lambda runs with the callback as its receiver. When delegate is null or its
     * referent has been collected, the lambda never runs.
     */
    private inline fun useDelegate(info: GuideCallback.() -> Unit) {
        delegate?.get()?.info()
    }
}
