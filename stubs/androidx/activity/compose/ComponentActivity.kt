// Stand-in for androidx.activity.compose's setContent (served only as an AAR): shows the content as plain
// Android views (see androidx.compose.ui.platform.ViewComposition).
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionContext
import androidx.compose.ui.platform.ViewComposition

/**
 * parent is ignored here, unlike androidx, which composes under it.
 */
fun ComponentActivity.setContent(parent: CompositionContext? = null, content: () -> Unit) {
    ViewComposition.show(this, content)
}
