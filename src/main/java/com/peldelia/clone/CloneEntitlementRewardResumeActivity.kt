/*
 * Decides whether a reward unlock request can be met from grants already held on the device, and
 * otherwise hands it to CloneEntitlementUnlockActivity. onCreate first drops the request unless
 * the lease in the intent is valid for the source package. It then picks an authority: a pending
 * reward grant ranks above a matching companion grant, which also serves as a fallback when the
 * pending grant cannot be consumed. Whatever the outcome, the activity finishes itself at the end
 * of onCreate.
 */
package com.peldelia.clone

import android.content.Intent
import android.os.Bundle
import codec.XorDecoder
import com.amap.api.col._3sl.a1_2
import entitlement.CompanionGrants
import entitlement.EntitlementLeases
import entitlement.GrantAuthority
import entitlement.PendingRewardGrants
import java.nio.charset.StandardCharsets
import unlock.UnlockLauncher

/**
 * Applies a locally authorized reward grant for the source package; when none can be applied the
 * request is forwarded to [CloneEntitlementUnlockActivity] in a fresh task.
 */
class CloneEntitlementRewardResumeActivity : BaseActivity() {
    init {
        val encoded = byteArrayOf()
        val mask = byteArrayOf()
        var index = 0
        var maskIndex = 0
        while (index < encoded.size) {
            if (maskIndex >= 8) {
                maskIndex = 0
            }
            encoded[index] = (encoded[index].toInt() xor mask[maskIndex].toInt()).toByte()
            index++
            maskIndex++
        }
        String(encoded, StandardCharsets.UTF_8)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sourcePackage = intent.getStringExtra(UnlockLauncher.EXTRA_SOURCE_PACKAGE).orEmpty()
        val requestLease = intent.getStringExtra(UnlockLauncher.EXTRA_REQUEST_LEASE)
        // An invalid lease ends the activity without forwarding, so no unlock screen is opened for
        // that request.
        if (!EntitlementLeases.isLeaseValid(sourcePackage, requestLease)) {
            XorDecoder.decode(byteArrayOf(), byteArrayOf())
            finish()
            return
        }
        val grantSource = XorDecoder.decode(byteArrayOf(), byteArrayOf())
        // A blank source package skips every grant lookup and goes straight to forwarding.
        val handledLocally = if (sourcePackage.isNotBlank()) {
            val hasPendingGrant = PendingRewardGrants.hasPendingGrant(System.currentTimeMillis(), sourcePackage)
            val companionGrant = CompanionGrants.current()
            val companionMatches = companionGrant?.sourcePackage == sourcePackage
            // When a pending grant exists and the companion grant also matches, PENDING_GRANT wins
            // and the companion grant is only tried as a fallback below.
            val authority = when {
                hasPendingGrant -> GrantAuthority.PENDING_GRANT
                companionMatches -> GrantAuthority.COMPANION_GRANT
                else -> GrantAuthority.NONE
            }
            when (authority) {
                GrantAuthority.PENDING_GRANT -> {
                    val now = System.currentTimeMillis()
                    // The newest grant may belong to another package even though hasPendingGrant
                    // found one for this package; then nothing is consumed and nothing is
                    // discarded.
                    val pendingGrant = PendingRewardGrants.latestGrant(now)
                    val consumed = if (pendingGrant != null && pendingGrant.sourcePackage == sourcePackage) {
                        // A grant that fails this check leads to discarding by source package
                        // rather than by grant, and counts as not consumed.
                        if (a1_2.n(pendingGrant, now)) {
                            PendingRewardGrants.consume(this, pendingGrant)
                        } else {
                            PendingRewardGrants.discard(this, sourcePackage)
                            false
                        }
                    } else {
                        false
                    }
                    // Example: a pending grant fails the check but the companion grant names the
                    // same package, so the result comes from applyCompanionGrant instead of false.
                    if (consumed) {
                        true
                    } else if (!companionMatches) {
                        false
                    } else {
                        // The pending grant could not be used; fall back to the companion grant.
                        val companion = CompanionGrants.current()
                        // The companion grant is read again rather than reusing companionGrant,
                        // and its package is rechecked before it is applied.
                        companion != null && companion.sourcePackage == sourcePackage &&
                            EntitlementLeases.applyCompanionGrant(this, companion, grantSource)
                    }
                }
                GrantAuthority.COMPANION_GRANT -> {
                    val companion = CompanionGrants.current()
                    if (companion != null && companion.sourcePackage == sourcePackage) {
                        EntitlementLeases.applyCompanionGrant(this, companion, grantSource)
                    } else {
                        false
                    }
                }
                GrantAuthority.NONE -> false
            }
        } else {
            false
        }
        if (!handledLocally) {
            XorDecoder.decode(byteArrayOf(), byteArrayOf())
            // The original lease is forwarded when present; the decoded value is used only when
            // the extra is missing.
            val forwardedLease = intent.getStringExtra(UnlockLauncher.EXTRA_REQUEST_LEASE)
                ?: XorDecoder.decode(byteArrayOf(), byteArrayOf())
            // -1 stands for a missing source activity hash.
            val sourceActivityHash = intent.getLongExtra(UnlockLauncher.EXTRA_SOURCE_ACTIVITY_HASH, -1L)
            val unlockIntent = Intent(this, CloneEntitlementUnlockActivity::class.java)
            unlockIntent.putExtra(UnlockLauncher.EXTRA_SOURCE_PACKAGE, sourcePackage)
            unlockIntent.putExtra(UnlockLauncher.EXTRA_REQUEST_LEASE, forwardedLease)
            unlockIntent.putExtra(UnlockLauncher.EXTRA_SOURCE_ACTIVITY_HASH, sourceActivityHash)
            // Each forward mints a new lease id for the source package.
            unlockIntent.putExtra(UnlockLauncher.EXTRA_LEASE_ID, EntitlementLeases.newLeaseId(sourcePackage))
            // NEW_TASK with CLEAR_TASK starts the unlock screen as the root of a fresh task,
            // clearing any activities already in it.
            unlockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(unlockIntent)
        }
        finish()
    }
}
