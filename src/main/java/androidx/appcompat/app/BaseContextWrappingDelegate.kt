/*
 * Every override except attachBaseContext2 passes its arguments and result straight to
 * superDelegate. The action bar, content views, menus, night mode and saved state therefore all
 * live in that one wrapped delegate, and this class keeps no state of its own. The only change it
 * makes is to the incoming context before the activity's base context is set, so the language
 * wrapping takes effect only when attachBaseContext2 is reached through this delegate.
 */
package androidx.appcompat.app

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.AttributeSet
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import app.config.LanguageManager

/**
 * The activities' AppCompat delegate (activity.BaseActivity.getDelegate): the base context it
 * attaches is wrapped with the app's language (LanguageManager), every other call goes to the
 * delegate it wraps. It stands in this package because AppCompatDelegate's constructor is
 * package-private.
 */
class BaseContextWrappingDelegate(private val superDelegate: AppCompatDelegate) : AppCompatDelegate() {

    /**
     * AppCompat calls this while the activity attaches its base context, and the context returned
     * here becomes the activity's base. Resources and strings then resolve from it.
     */
    override fun attachBaseContext2(context: Context): Context {
        // The language wrapping comes first, and the wrapped delegate then applies its own changes
        // on top of the already wrapped context. Swapping the order would hand the delegate the
        // unwrapped context.
        return superDelegate.attachBaseContext2(LanguageManager.getInstance(context).wrapContext(context))
    }

    override fun getSupportActionBar(): ActionBar? = superDelegate.supportActionBar

    override fun setSupportActionBar(toolbar: Toolbar?) = superDelegate.setSupportActionBar(toolbar)

    override fun getMenuInflater(): MenuInflater = superDelegate.menuInflater

    override fun onCreate(savedInstanceState: Bundle?) = superDelegate.onCreate(savedInstanceState)

    override fun onPostCreate(savedInstanceState: Bundle?) = superDelegate.onPostCreate(savedInstanceState)

    /**
     * Forwarded as is. Language wrapping happens only in attachBaseContext2, not on configuration
     * changes.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) = superDelegate.onConfigurationChanged(newConfig)

    override fun onStart() = superDelegate.onStart()

    override fun onStop() = superDelegate.onStop()

    override fun onPostResume() = superDelegate.onPostResume()

    override fun setTheme(themeResId: Int) = superDelegate.setTheme(themeResId)

    override fun <T : View?> findViewById(id: Int): T? = superDelegate.findViewById(id)

    override fun setContentView(v: View?) = superDelegate.setContentView(v)

    override fun setContentView(resId: Int) = superDelegate.setContentView(resId)

    override fun setContentView(v: View?, lp: ViewGroup.LayoutParams?) = superDelegate.setContentView(v, lp)

    override fun addContentView(v: View?, lp: ViewGroup.LayoutParams?) = superDelegate.addContentView(v, lp)

    override fun setTitle(title: CharSequence?) = superDelegate.setTitle(title)

    override fun invalidateOptionsMenu() = superDelegate.invalidateOptionsMenu()

    override fun onDestroy() = superDelegate.onDestroy()

    override fun getDrawerToggleDelegate(): ActionBarDrawerToggle.Delegate? = superDelegate.drawerToggleDelegate

    override fun requestWindowFeature(featureId: Int): Boolean = superDelegate.requestWindowFeature(featureId)

    override fun hasWindowFeature(featureId: Int): Boolean = superDelegate.hasWindowFeature(featureId)

    override fun startSupportActionMode(callback: ActionMode.Callback): ActionMode? =
        superDelegate.startSupportActionMode(callback)

    override fun installViewFactory() = superDelegate.installViewFactory()

    /**
     * Views are created through the wrapped delegate's factory, which installViewFactory sets up,
     * so widget creation stays under that delegate's control.
     */
    override fun createView(parent: View?, name: String?, context: Context, attrs: AttributeSet): View? =
        superDelegate.createView(parent, name, context, attrs)

    override fun setHandleNativeActionModesEnabled(enabled: Boolean) =
        superDelegate.setHandleNativeActionModesEnabled(enabled)

    override fun isHandleNativeActionModesEnabled(): Boolean = superDelegate.isHandleNativeActionModesEnabled

    override fun onSaveInstanceState(outState: Bundle) = superDelegate.onSaveInstanceState(outState)

    override fun applyDayNight(): Boolean = superDelegate.applyDayNight()

    override fun setLocalNightMode(mode: Int) = superDelegate.setLocalNightMode(mode)

    override fun getLocalNightMode(): Int = superDelegate.localNightMode
}
