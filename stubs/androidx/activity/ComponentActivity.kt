// Stand-in for androidx.activity's ComponentActivity (served only as an AAR): a plain Activity that is a
// LifecycleOwner, so that lifecycleScope works. No saved-state, result or back-press APIs.
package androidx.activity

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

open class ComponentActivity : Activity(), LifecycleOwner {
    private val activityLifecycle = ActivityLifecycle(this)
    override val lifecycle: Lifecycle get() = activityLifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityLifecycle.handle(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        activityLifecycle.handle(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        activityLifecycle.handle(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        activityLifecycle.handle(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        activityLifecycle.handle(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        activityLifecycle.handle(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }
}

private class ActivityLifecycle(private val owner: LifecycleOwner) : Lifecycle() {
    private val observers = mutableListOf<LifecycleEventObserver>()
    override var currentState: State = State.INITIALIZED

    /**
     * Only a LifecycleEventObserver is accepted here, and other observers throw
     * ClassCastException. It also gets no catch-up events for states already reached, unlike
     * androidx's LifecycleRegistry, which accepts any LifecycleObserver and replays events up to
     * the current state.
     */
    override fun addObserver(observer: LifecycleObserver) {
        observers += observer as LifecycleEventObserver
    }

    override fun removeObserver(observer: LifecycleObserver) {
        observers -= observer as LifecycleEventObserver
    }

    fun handle(event: Event) {
        currentState = event.targetState
        observers.toList().forEach { it.onStateChanged(owner, event) }
    }
}
