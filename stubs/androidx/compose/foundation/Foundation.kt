// Stand-in for Compose foundation's Image and background (served only as AARs): an ImageView, a background
// colour.
package androidx.compose.foundation

import android.widget.ImageView
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.ViewComposition

/**
 * Unlike Compose's Image, this has no alignment, contentScale, alpha or colorFilter parameters.
 */
fun Image(bitmap: ImageBitmap, contentDescription: String?, modifier: Modifier = Modifier) {
    val view = ImageView(ViewComposition.current.context)
    view.setImageBitmap(bitmap.bitmap)
    view.contentDescription = contentDescription
    ViewComposition.add(view, modifier)
}

fun Modifier.background(color: Color): Modifier = then { it.setBackgroundColor(color.argb) }
