/*
 * A process-wide switch that returns to true in each new process.
 */
package tf

object AdConfig {
    /** Whether ads are shown; on by default. */
    @JvmField
    var enabled = true
}
