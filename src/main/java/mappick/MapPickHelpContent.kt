/*
 * Holds a static lambda that shows the map-pick title and then each entry of the steps array as
 * its own text line. It reads resources from the composition's context.
 */
package mappick

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.ui.platform.LocalContext
import com.peldelia.clone.R

object MapPickHelpContent {
    /** The help screen: how to pick a point on the map. */
    @JvmField
    val content: () -> Unit = {
        val resources = LocalContext.current.resources
        Column {
            Text(resources.getString(R.string.map_pick_title))
            resources.getStringArray(R.array.map_pick_steps).forEach { Text(it) }
        }
    }
}
