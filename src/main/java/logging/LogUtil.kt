/*
 * Forwards straight to android.util.Log at info, warning and debug levels, passing the tag through
 * unchanged.
 */
package logging

import android.util.Log

object LogUtil {
    @JvmStatic
    fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    @JvmStatic
    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }

    @JvmStatic
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }
}
