/*
 * Opens the private app_store preferences. read uses the application context and returns the
 * stored value of any type, or null.
 */
package qf

import android.content.Context
import android.content.SharedPreferences
import com.peldelia.clone.CloneApplication

/** The app's own preferences. */
object AppStore {
    fun prefs(context: Context = CloneApplication.context): SharedPreferences =
        context.applicationContext.getSharedPreferences("app_store", Context.MODE_PRIVATE)

    fun read(key: String): Any? = prefs().all[key]
}
