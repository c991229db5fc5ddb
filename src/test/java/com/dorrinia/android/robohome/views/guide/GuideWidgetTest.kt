/*
 * Drives the guide widget with the app set to Czech and checks which asset page it loads and which
 * steps it reports. The test class is the widget's callback and records each call as a string in
 * events. The widget is handed that callback through a weak reference to the test itself.
 */
package com.dorrinia.android.robohome.views.guide

import android.view.View
import android.webkit.WebView
import android.widget.Button
import app.config.LanguageManager
import com.tesla.android.vacuum.goog.R
import guide.GuideCallback
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class GuideWidgetTest : GuideCallback {
    private val events = mutableListOf<String>()
    private lateinit var widget: GuideWidget

    override fun onStep(step: Int) {
        events += "step $step"
    }

    override fun onClose() {
        events += "close"
    }

    @Before
    fun setUp() {
        val context = RuntimeEnvironment.getApplication()
        // The language is set before the widget is built, so the pages load from the Czech asset
        // folder.
        LanguageManager.getInstance(context).setLanguage(LanguageManager.Language.CZECH)
        widget = GuideWidget(context, null, 0, 0)
        widget.setDelegate(WeakReference(this))
    }

    private fun page(): String {
        val url = shadowOf(widget.findViewById<WebView>(R.id.guide_guide_webview)).lastLoadedUrl
        // The page the widget loads is one of the app's assets.
        widget.context.assets.open(url.removePrefix("file:///android_asset/")).close()
        return url.removePrefix("file:///android_asset/")
    }

    private fun button(id: Int) = widget.findViewById<Button>(id)!!

    private fun ok() = button(R.id.btn_guide_ok).performClick()

    @Test
    fun okWalksTheIntroStepsAndThenReportsThem() {
        // OK moves through the intro pages one at a time and reports nothing. On the fourth page
        // the button reads skip, and each later OK reports a step instead: first 5, then 6 twice.
        widget.showUseSkillGuide()
        assertEquals("tesla_cs/step1.html", page())
        ok()
        assertEquals("tesla_cs/step2.html", page())
        ok()
        assertEquals("tesla_cs/step3.html", page())
        ok()
        assertEquals("tesla_cs/step4.html", page())
        assertEquals(
            widget.context.getString(R.string.activity_launch_skip),
            button(R.id.btn_guide_ok).text.toString()
        )
        assertEquals(emptyList<String>(), events)
        ok()
        ok()
        ok()
        assertEquals(listOf("step 5", "step 6", "step 6"), events)
    }

    @Test
    fun aFeatureGuideStaysOnItsStepAndReportsIt() {
        // The region guide opens on the sixth page and reports step 8 on OK.
        widget.showRegionGuide()
        assertEquals("tesla_cs/step6.html", page())
        ok()
        assertEquals(listOf("step 8"), events)
        assertEquals(View.GONE, button(R.id.btn_guide_start).visibility)
        // performClick runs the listener even while the button is GONE. Here it reports close and
        // then step 8.
        button(R.id.btn_guide_start).performClick()
        assertEquals(listOf("step 8", "close", "step 8"), events)
    }
}
