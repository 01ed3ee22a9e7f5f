// Stand-in for Compose UI's Dp (served only as an AAR).
package androidx.compose.ui.unit

import android.view.View

@JvmInline
value class Dp(val value: Float) {
    /**
     * This truncates to an Int, while Compose's Density.toPx returns a Float.
     */
    fun toPx(view: View): Int = (value * view.resources.displayMetrics.density).toInt()
}

val Int.dp: Dp
    get() = Dp(toFloat())
