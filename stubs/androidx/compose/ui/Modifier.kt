// Stand-in for Compose UI's Modifier and Alignment (served only as AARs): changes applied to the view that
// shows a composable.
package androidx.compose.ui

import android.view.Gravity
import android.view.View

open class Modifier internal constructor(internal val steps: List<(View) -> Unit>) {
    /**
     * Here then takes a View step, whereas Compose's then joins two Modifiers.
     */
    fun then(step: (View) -> Unit): Modifier = Modifier(steps + step)

    companion object : Modifier(emptyList())
}

class Alignment(internal val gravity: Int) {
    companion object {
        val TopStart = Alignment(Gravity.TOP or Gravity.START)
        val Center = Alignment(Gravity.CENTER)
    }
}
