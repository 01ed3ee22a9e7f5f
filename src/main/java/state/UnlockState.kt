/*
 * A single process-wide flag that starts false in each new process.
 */
package state

object UnlockState {
    /** Whether the clone of the last unlock flow is entitled. */
    @JvmField
    var unlocked = false
}
