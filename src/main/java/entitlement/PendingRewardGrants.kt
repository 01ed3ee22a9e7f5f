/*
 * Stores at most one pending grant as JSON under a single preferences key. Recording a grant
 * replaces the stored one. consume applies it through EntitlementManager and clears it, and
 * discard clears it only when it belongs to the given package.
 */
package entitlement

import android.content.Context
import com.google.gson.Gson
import com.amap.api.col._3sl.a1_2
import qf.AppStore
import ye.EntitlementManager

/** The grant a verified unlock reward leaves until the resume screen applies it; kept in the app's preferences. */
object PendingRewardGrants {
    private const val KEY = "pending_reward_grant"
    private const val USABLE_MS = 10 * 60_000L
    private const val ENTITLEMENT_MS = 24 * 60 * 60_000L

    fun record(context: Context, pkg: String, now: Long) {
        // A grant recorded at 0 is usable until 600000 ms and entitles until 86400000 ms.
        writeGrant(context, KEY, RewardGrant(pkg, now, now + USABLE_MS, now + ENTITLEMENT_MS))
    }

    /** The latest grant issued by [now], usable or not. */
    fun latestGrant(now: Long): RewardGrant? = readGrant(KEY)?.takeIf { it.issuedAt <= now }

    /**
     * True only for the same package inside the usable window. It is false when nothing is stored.
     */
    fun hasPendingGrant(now: Long, pkg: String): Boolean = latestGrant(now)?.let { it.sourcePackage == pkg && a1_2.n(it, now) } == true

    /** Applies [grant]'s entitlement and removes it; false when it is not the pending grant. */
    fun consume(context: Context, grant: RewardGrant): Boolean {
        // Uses data-class equality, so the passed grant must match the stored one field for field.
        // A replaced or already consumed grant is refused.
        if (readGrant(KEY) != grant) return false
        EntitlementManager.grant(context, grant.sourcePackage, grant.entitlementUntil)
        writeGrant(context, KEY, null)
        return true
    }

    fun discard(context: Context, pkg: String) {
        if (readGrant(KEY)?.sourcePackage == pkg) writeGrant(context, KEY, null)
    }
}

/**
 * Null when the key is absent.
 */
internal fun readGrant(key: String): RewardGrant? =
    AppStore.read(key)?.let { Gson().fromJson(it as String, RewardGrant::class.java) }

internal fun writeGrant(context: Context, key: String, grant: RewardGrant?) {
    // Writing null removes the key, since putString treats a null value as remove. apply saves in
    // the background.
    AppStore.prefs(context).edit().putString(key, grant?.let { Gson().toJson(it) }).apply()
}
