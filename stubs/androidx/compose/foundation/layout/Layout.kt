// Stand-in for Compose foundation layouts (served only as AARs): a Box is a FrameLayout, a Column a
// vertical LinearLayout.
package androidx.compose.foundation.layout

import android.view.ViewGroup.LayoutParams
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ViewComposition
import androidx.compose.ui.unit.Dp

fun Box(modifier: Modifier = Modifier, contentAlignment: Alignment = Alignment.TopStart, content: () -> Unit = {}) {
    val box = ViewComposition.add(FrameLayout(ViewComposition.current.context), modifier, content)
    for (i in 0 until box.childCount) {
        (box.getChildAt(i).layoutParams as FrameLayout.LayoutParams).gravity = contentAlignment.gravity
    }
}

/**
 * Unlike Compose's Column, this takes no verticalArrangement or horizontalAlignment.
 */
fun Column(modifier: Modifier = Modifier, content: () -> Unit) {
    val column = LinearLayout(ViewComposition.current.context)
    column.orientation = LinearLayout.VERTICAL
    ViewComposition.add(column, modifier, content)
}

/**
 * Unlike Compose's fillMaxSize(fraction), this takes no fraction parameter.
 */
fun Modifier.fillMaxSize(): Modifier = then {
    it.layoutParams.width = LayoutParams.MATCH_PARENT
    it.layoutParams.height = LayoutParams.MATCH_PARENT
}

fun Modifier.size(size: Dp): Modifier = then {
    it.layoutParams.width = size.toPx(it)
    it.layoutParams.height = size.toPx(it)
}
