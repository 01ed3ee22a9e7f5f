package entitlement

/** A grant for [sourcePackage]: usable from [issuedAt] until [usableUntil]; it entitles until [entitlementUntil]. */
data class RewardGrant(
    val sourcePackage: String,
    val issuedAt: Long,
    val usableUntil: Long,
    val entitlementUntil: Long,
)
