/*
 * Reads the stored companion grant, or null when none is stored.
 */
package entitlement

/** The grant a companion app left in the app's preferences, if any. */
object CompanionGrants {
    private const val KEY = "companion_grant"

    fun current(): RewardGrant? = readGrant(KEY)
}
