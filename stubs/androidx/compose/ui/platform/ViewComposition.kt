// Stand-in for how Compose UI (served only as AARs) puts composables on screen: each composable of the
// stand-ins adds a plain Android view to the current parent, and the content is shown again whenever a
// snapshot state that it read changes. No drawing, theming or layout beyond that.
package androidx.compose.ui.platform

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

object ViewComposition {
    private var parent: ViewGroup? = null

    val current: ViewGroup
        get() = checkNotNull(parent) { "composable called outside setContent" }

    fun show(activity: ComponentActivity, content: () -> Unit) {
        val root = FrameLayout(activity)
        activity.setContentView(root)
        val reads = HashSet<Any>()
        var pending = false
        fun render() {
            pending = false
            reads.clear()
            // Every change rebuilds the whole view tree, so view state such as scroll or focus is
            // lost. Compose instead recomposes only the scopes that read the changed state.
            root.removeAllViews()
            Snapshot.observe(readObserver = { reads += it }) { within(root, content) }
        }
        val observer = Snapshot.registerGlobalWriteObserver { state ->
            if (state in reads && !pending) {
                pending = true
                Handler(Looper.getMainLooper()).post { render() }
            }
        }
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) observer.dispose()
        })
        render()
    }

    fun <V : View> add(view: V, modifier: Modifier, children: () -> Unit = {}): V {
        current.addView(view)
        modifier.steps.forEach { it(view) }
        if (view is ViewGroup) within(view, children)
        return view
    }

    fun within(group: ViewGroup, content: () -> Unit) {
        val outer = parent
        parent = group
        try {
            content()
        } finally {
            parent = outer
        }
    }
}

object LocalContext {
    val current: Context
        get() = ViewComposition.current.context
}
