/*
 * Enumerates four named launch outcomes: STARTED, FAILED, FALLBACK and NONE.
 */
package ye

enum class LaunchOutcome {
    STARTED,
    FAILED,
    FALLBACK,
    NONE,
}
