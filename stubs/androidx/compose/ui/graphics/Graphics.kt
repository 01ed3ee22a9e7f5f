// Stand-in for Compose UI graphics (served only as AARs): a colour as an ARGB int, an image as a Bitmap.
package androidx.compose.ui.graphics

import android.graphics.Bitmap

/**
 * Compose's Color wraps a ULong, not an Int.
 */
@JvmInline
value class Color(val argb: Int)

class ImageBitmap internal constructor(internal val bitmap: Bitmap)

fun Bitmap.asImageBitmap(): ImageBitmap = ImageBitmap(this)
