/*
 * Records per package the wall-clock millis of its latest launch; a later call overwrites the
 * earlier time.
 */
package ye

import java.util.concurrent.ConcurrentHashMap

/** When each gated clone was last launched. */
object LaunchRecords {
    private val launchedAt = ConcurrentHashMap<String, Long>()

    fun markLaunched(pkg: String) {
        launchedAt[pkg] = System.currentTimeMillis()
    }
}
