/*
 * Wraps the typed getParcelableExtra call, which needs API 33, and the paired animation overrides
 * the login screen uses when it opens and closes.
 */
package compat

import android.app.Activity
import android.content.Intent

/** The API 33 calls of the login screen. */
object Api33Compat {
    @JvmStatic
    fun getParcelableExtra(intent: Intent, key: String): Intent? = intent.getParcelableExtra(key, Intent::class.java)

    @JvmStatic
    fun overrideOpenTransition(activity: Activity) {
        activity.overridePendingTransition(2130772026, 2130772025)
    }

    @JvmStatic
    fun overrideCloseTransition(activity: Activity) {
        activity.overridePendingTransition(2130772024, 2130772027)
    }
}
