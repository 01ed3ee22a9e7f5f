// Stand-in for androidx.activity's edge-to-edge call (served only as an AAR): lets the content draw behind
// the system bars; no bar styling.
@file:JvmName("EdgeToEdge")

package androidx.activity

import androidx.core.view.WindowCompat

@JvmName("enable")
fun ComponentActivity.enableEdgeToEdge() {
    WindowCompat.setDecorFitsSystemWindows(window, false)
}
