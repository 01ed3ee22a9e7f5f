/*
 * Issues random lease ids, each tied to one package with a ten-minute expiry, and checks them
 * against that package. Leases live in memory only. Companion grants pass the usability-window
 * check before EntitlementManager records them.
 */
package entitlement

import android.content.Context
import com.amap.api.col._3sl.a1_2
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import logging.LogUtil
import ye.EntitlementManager

/** Short-lived leases that bind an unlock request to one package. */
object EntitlementLeases {
    private const val LEASE_MS = 10 * 60_000L
    private val leases = ConcurrentHashMap<String, Pair<String, Long>>()

    fun newLeaseId(pkg: String): String {
        val lease = UUID.randomUUID().toString()
        leases[lease] = pkg to System.currentTimeMillis() + LEASE_MS
        return lease
    }

    fun isLeaseValid(pkg: String, lease: String?): Boolean {
        // A null lease or an unknown id is invalid. Expired leases stay in the map and then fail
        // the time check.
        val (owner, expiresAt) = leases[lease ?: return false] ?: return false
        // A lease issued at 1000 expires at 601000, so a check at 600999 passes and one at 601000
        // fails. A blank pkg always fails.
        return pkg.isNotBlank() && owner == pkg && System.currentTimeMillis() < expiresAt
    }

    /** Records the entitlement that [grant] carries while it is usable; says whether it did. */
    fun applyCompanionGrant(context: Context, grant: RewardGrant, source: String): Boolean {
        if (!a1_2.n(grant, System.currentTimeMillis())) return false
        EntitlementManager.grant(context, grant.sourcePackage, grant.entitlementUntil)
        LogUtil.info("EntitlementLeases", "companion grant for ${grant.sourcePackage} from $source")
        return true
    }
}
