// Stand-in for appcompat's Toolbar (served only as an AAR): the framework Toolbar.
package androidx.appcompat.widget

import android.content.Context
import android.util.AttributeSet

/**
 * Only the (Context, AttributeSet?) constructor exists, unlike appcompat's Toolbar, which has
 * three.
 */
open class Toolbar(context: Context, attrs: AttributeSet?) : android.widget.Toolbar(context, attrs)
