/*
 * The places a reward ad can be shown. UNLOCK, the only value, is the one that records a grant.
 */
package se

/** Where a reward ad is shown. */
enum class AdScene {
    UNLOCK,
}
