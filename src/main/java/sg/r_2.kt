/*
 * Checks the listed permissions on the host activity. If all are granted, the callback gets the
 * list and true; otherwise the permissions are requested under a fixed code.
 */
package sg

import android.app.Activity
import android.content.pm.PackageManager

/** A runtime-permission request through the host activity for the permissions in [a]. */
class r_2(private val activity: Activity) {
    @JvmField
    val a: MutableList<String> = ArrayList()

    /** Calls [callback] at once when all are granted; else asks the user, and the host re-checks on resume. */
    fun a(callback: (List<String>, Boolean) -> Unit) {
        // An empty list passes this check, so the callback runs at once with an empty list and
        // true.
        if (a.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
            callback(a, true)
        } else {
            // The callback is not called on this path. The result goes to the activity's
            // onRequestPermissionsResult under REQUEST_CODE.
            activity.requestPermissions(a.toTypedArray(), REQUEST_CODE)
        }
    }

    private companion object {
        const val REQUEST_CODE = 4201
    }
}
