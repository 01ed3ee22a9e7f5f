/*
 * Remembers the last package passed to prepare and checks a launch against it. A launch counts
 * only for that package, and only within ten seconds after its elapsed-realtime stamp.
 */
package ads

import android.os.SystemClock

/** Decides whether a launch ad still belongs to the launch it was asked for. */
object AdGate {
    /** How long after a launch its ad may still be shown. */
    private const val FRESH_LAUNCH_MS = 10_000L
    /**
     * Null until prepare runs. A null pkg never matches, and a launchTime in the future gives a
     * negative age, which is out of range.
     */
    private var preparedPackage: String? = null

    @JvmStatic
    fun prepare(pkg: String?) {
        preparedPackage = pkg
    }

    /** True for a launch of the prepared package at [launchTime] (elapsed realtime) that is still fresh. */
    @JvmStatic
    fun isLaunchValid(launchTime: Long, pkg: String?): Boolean =
        pkg != null && pkg == preparedPackage && SystemClock.elapsedRealtime() - launchTime in 0..FRESH_LAUNCH_MS
}
