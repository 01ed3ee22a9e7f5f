/*
 * Keeps per-package entitlement expiry times in preferences and turns them into a granted, expired
 * or needed status with a localized message. grant stores an absolute expiry in milliseconds under
 * a key built from the package, and checkEntitlement reads it back and compares it with the given
 * or current time. Handoff tokens are checked against EntitlementLeases, not preferences.
 */
package ye

import android.content.Context
import com.peldelia.clone.CloneApplication
import com.peldelia.clone.R
import entitlement.EntitlementLeases
import qf.AppStore

/** The result of an entitlement check; [expiresAt] is -1 when there was never an entitlement. */
data class EntitlementStatus(val granted: Boolean, val message: String, val expiresAt: Long)

/** Entitlements to launch a gated clone, kept in the app's preferences; only a reward grant records one. */
object EntitlementManager {
    private fun key(pkg: String) = "entitlement_until_$pkg"

    /** The handoff token is a lease minted for [pkg]. */
    fun verifyHandoffToken(pkg: String, token: String?): Boolean = EntitlementLeases.isLeaseValid(pkg, token)

    /** The entitlement of [pkg] at [atMillis] (now when 0). */
    fun checkEntitlement(pkg: String, atMillis: Long): EntitlementStatus {
        // A non-positive atMillis means the current time; the tests pass 0 for now and expiresAt +
        // 1 to look past expiry.
        val now = if (atMillis > 0) atMillis else System.currentTimeMillis()
        // -1 when nothing was ever stored, which falls through to the needed branch.
        val until = AppStore.prefs().getLong(key(pkg), -1L)
        val context = CloneApplication.context
        return when {
            // Strict comparison: with until 1000, a check at 999 is granted but a check at 1000 is
            // already expired.
            until > now -> EntitlementStatus(true, context.getString(R.string.unlock_granted), until)
            // An expired entitlement keeps its stored until as expiresAt; a stored value of 0 or
            // less reports needed with -1 instead.
            until > 0 -> EntitlementStatus(false, context.getString(R.string.unlock_expired), until)
            else -> EntitlementStatus(false, context.getString(R.string.unlock_needed), -1L)
        }
    }

    /** A launch finds the clone's sandbox app in the installed-app list, so every target needs that list. */
    fun needsAppListPermission(pkg: String): Boolean = pkg.isNotBlank()

    internal fun grant(context: Context, pkg: String, until: Long) {
        AppStore.prefs(context).edit().putLong(key(pkg), until).apply()
    }
}
