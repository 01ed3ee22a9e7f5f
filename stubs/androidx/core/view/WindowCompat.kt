// Stand-in for androidx.core's WindowCompat (served only as an AAR): the one call the app makes.
package androidx.core.view

import android.view.Window

object WindowCompat {
    @JvmStatic
    fun setDecorFitsSystemWindows(window: Window, decorFitsSystemWindows: Boolean) {
        // This calls the API 30 Window method directly, without androidx's fallback for older
        // versions.
        window.setDecorFitsSystemWindows(decorFitsSystemWindows)
    }
}
