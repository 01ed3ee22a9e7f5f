/*
 * A half-open window check. With issuedAt 1000 and usableUntil 2000, now 1000 passes and now 2000
 * fails.
 */
package com.amap.api.col._3sl

import entitlement.RewardGrant

object a1_2 {
    /** Whether [grant] is still usable at [now]. */
    @JvmStatic
    fun n(grant: RewardGrant, now: Long): Boolean = now >= grant.issuedAt && now < grant.usableUntil
}
