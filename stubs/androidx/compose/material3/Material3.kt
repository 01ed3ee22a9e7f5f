// Stand-in for Compose material3 (served only as AARs): a Text is a TextView, a Button an Android Button
// that shows the texts of its content and runs onClick; the theme is two fixed colours.
package androidx.compose.material3

import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ViewComposition

class ColorScheme(val background: Color, val surfaceVariant: Color)

object MaterialTheme {
    val colorScheme = ColorScheme(background = Color(0xFFFFFFFF.toInt()), surfaceVariant = Color(0xFF9E9E9E.toInt()))
}

fun Text(text: String, modifier: Modifier = Modifier) {
    val view = TextView(ViewComposition.current.context)
    view.text = text
    ViewComposition.add(view, modifier)
}

fun Button(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: () -> Unit) {
    val context = ViewComposition.current.context
    val label = FrameLayout(context)
    ViewComposition.within(label, content)
    val button = android.widget.Button(context)
    // Every child of the content must be a TextView or the cast throws, unlike Compose's Button,
    // whose content may be any composable.
    button.text = (0 until label.childCount).joinToString(" ") { (label.getChildAt(it) as TextView).text }
    button.isEnabled = enabled
    button.setOnClickListener { onClick() }
    ViewComposition.add(button, modifier)
}
