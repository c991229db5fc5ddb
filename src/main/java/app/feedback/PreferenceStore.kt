/*
 * Wraps SharedPreferences reads and writes for one preference file named after the app's package,
 * opened in private mode unless the caller passes another mode. Writes go through apply, which
 * updates the in-memory values at once and saves to disk in the background, so a read right after
 * a write sees the new value. AppUtils uses hasKey and getString for its stored user key.
 */
package app.feedback

import android.content.Context

object PreferenceStore {
    fun putBoolean(context: Context, key: String, value: Boolean, mode: Int = Context.MODE_PRIVATE) {
        val sp = context.getSharedPreferences(context.packageName, mode)
        val editor = sp.edit()
        editor.putBoolean(key, value)
        editor.apply()
    }

    fun putInt(context: Context, key: String, value: Int, mode: Int = Context.MODE_PRIVATE) {
        val sp = context.getSharedPreferences(context.packageName, mode)
        val editor = sp.edit()
        editor.putInt(key, value)
        editor.apply()
    }

    fun putString(context: Context, key: String, value: String, mode: Int = Context.MODE_PRIVATE) {
        val sp = context.getSharedPreferences(context.packageName, mode)
        val editor = sp.edit()
        editor.putString(key, value)
        editor.apply()
    }

    fun hasKey(context: Context, key: String, mode: Int = Context.MODE_PRIVATE): Boolean {
        val sp = context.getSharedPreferences(context.packageName, mode)
        return sp.contains(key)
    }

    fun getBoolean2(context: Context, key: String, defValue: Boolean = false, mode: Int = Context.MODE_PRIVATE): Boolean {
        val sp = context.getSharedPreferences(context.packageName, mode)
        return sp.getBoolean(key, defValue)
    }

    fun getInt2(context: Context, key: String, defValue: Int, mode: Int = Context.MODE_PRIVATE): Int {
        val sp = context.getSharedPreferences(context.packageName, mode)
        return sp.getInt(key, defValue)
    }

    /**
     * Returns defValue, null by default, when the key is absent; a key holding a non-string value
     * makes SharedPreferences throw ClassCastException.
     */
    fun getString(context: Context, key: String, defValue: String? = null, mode: Int = Context.MODE_PRIVATE): String? {
        val sp = context.getSharedPreferences(context.packageName, mode)
        return sp.getString(key, defValue)
    }
}
