/*
 * Covers the unlock flow from the resume screen through the reward ad to the handoff that launches
 * the sandbox app. Before each test a package is installed whose meta-data names the target and
 * which has a launcher activity, and the reward flag is reset. resume() opens the resume screen
 * with a source package and a request lease. unlockScreen() opens the unlock screen with the
 * intent that resume forwards. The tests trace how a verified reward is applied on the next
 * resume, how the entitlement then launches directly and later expires, and how bad leases or
 * tokens end the flow.
 */
package com.peldelia.clone

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import ads.CloneSession
import codec.XorDecoder
import entitlement.EntitlementLeases
import entitlement.PendingRewardGrants
import meta.MetaKeys
import mg.CloneLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unlock.UnlockLauncher
import ye.EntitlementManager
import ye.EntitlementStatus

/** The resume screen, the unlock screen with its reward ad, and the launch handoff. */
@RunWith(RobolectricTestRunner::class)
class UnlockFlowTest {
    private val target = "com.example.game"
    private val sandbox = "com.peldelia.sandbox1"
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun installSandboxApp() {
        // Meta-data naming the target is what SandboxRegistry.isSandboxed and CloneApp.fromPackage
        // match on. The MAIN/LAUNCHER filter gives the sandbox an activity for the launch to point
        // at.
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = sandbox
            applicationInfo = ApplicationInfo().apply {
                packageName = sandbox
                metaData = Bundle().apply { putString(MetaKeys.TARGET_PACKAGE_KEY, target) }
            }
        })
        val main = ComponentName(sandbox, "$sandbox.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // rewardVerified is class-level and outlives a test, so every test starts with it false.
        TTRewardVideoAd.rewardVerified = false
    }

    private fun resume(lease: String?) = Robolectric.buildActivity(
        CloneEntitlementRewardResumeActivity::class.java,
        Intent(app, CloneEntitlementRewardResumeActivity::class.java)
            .putExtra(UnlockLauncher.EXTRA_SOURCE_PACKAGE, target)
            .putExtra(UnlockLauncher.EXTRA_REQUEST_LEASE, lease),
    ).setup().get()

    /**
     * Goes through the resume screen so that the unlock screen receives a real forwarded intent
     * carrying a fresh lease.
     */
    private fun unlockScreen(): CloneEntitlementUnlockActivity {
        val resume = resume(EntitlementLeases.newLeaseId(target))
        val forwarded = shadowOf(resume).nextStartedActivity
        return Robolectric.buildActivity(CloneEntitlementUnlockActivity::class.java, forwarded).setup().get()
    }

    @Test
    fun resumeWithoutGrantForwardsToUnlockWithFreshLease() {
        val lease = EntitlementLeases.newLeaseId(target)
        val resume = resume(lease)
        assertTrue(resume.isFinishing)
        val forwarded = shadowOf(resume).nextStartedActivity
        assertEquals(CloneEntitlementUnlockActivity::class.java.name, forwarded.component?.className)
        assertEquals(target, forwarded.getStringExtra(UnlockLauncher.EXTRA_SOURCE_PACKAGE))
        assertEquals(lease, forwarded.getStringExtra(UnlockLauncher.EXTRA_REQUEST_LEASE))
        // The forwarded intent keeps the request lease and adds a new lease that differs from it
        // and is valid for the same target.
        val fresh = forwarded.getStringExtra(UnlockLauncher.EXTRA_LEASE_ID)
        assertNotEquals(lease, fresh)
        assertTrue(EntitlementLeases.isLeaseValid(target, fresh))
    }

    @Test
    fun rewardAdUnlocksLaunchAndHandoffEndsTheFlow() {
        val screen = unlockScreen()
        assertTrue(screen.screenTexts().contains(app.getString(R.string.unlock_needed)))

        screen.tap(app.getString(R.string.unlock_watch_ad))
        assertNull("no reward, no launch", shadowOf(screen).nextStartedActivity)
        assertFalse(screen.isFinishing)

        // Once the reward verifies, the same tap starts the sandbox app and hands it a
        // PendingIntent under EXTRA_HANDOFF.
        TTRewardVideoAd.rewardVerified = true
        screen.tap(app.getString(R.string.unlock_watch_ad))
        val launch = shadowOf(screen).nextStartedActivity
        assertEquals(sandbox, launch.component?.packageName)
        val handoff = launch.getParcelableExtra(CloneLauncher.EXTRA_HANDOFF, PendingIntent::class.java)!!

        // Only after the handoff is sent and posted work runs is the unlock screen finishing.
        handoff.send()
        idleMain()
        assertTrue(screen.isFinishing)

        // CloneSession keeps the launched sandbox package until a broadcast, whose action and
        // extra key both come from XorDecoder, names that package.
        assertEquals(sandbox, CloneSession.currentPackage)
        val hidden = XorDecoder.decode(byteArrayOf(), byteArrayOf())
        app.sendBroadcast(Intent(hidden).putExtra(hidden, sandbox))
        idleMain()
        assertNull("the launcher stopped: the launch's bookkeeping ends", CloneSession.currentPackage)
    }

    @Test
    fun verifiedRewardLeftPendingIsConsumedOnResume() {
        TTRewardVideoAd.rewardVerified = true
        unlockScreen().tap(app.getString(R.string.unlock_watch_ad))
        // Started activities are queued application-wide, so the launch from the tap is cleared
        // before the resume screen is inspected.
        shadowOf(app).clearNextStartedActivities()
        // Right after the reward, no entitlement exists yet; the following resume is what applies
        // it.
        assertFalse(EntitlementManager.checkEntitlement(target, 0L).granted)

        // The resume applies the pending reward itself and starts nothing. A second resume then
        // forwards to the unlock screen again.
        val resume = resume(EntitlementLeases.newLeaseId(target))
        assertNull("handled locally, not forwarded", shadowOf(resume).nextStartedActivity)
        assertTrue(EntitlementManager.checkEntitlement(target, 0L).granted)

        val again = resume(EntitlementLeases.newLeaseId(target))
        assertEquals("the grant is used up", CloneEntitlementUnlockActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)
    }

    @Test
    fun grantedEntitlementLaunchesOnResume() {
        TTRewardVideoAd.rewardVerified = true
        unlockScreen().tap(app.getString(R.string.unlock_watch_ad))
        // This resume turns the pending reward into an entitlement; what it starts is discarded by
        // the clear below.
        resume(EntitlementLeases.newLeaseId(target))
        shadowOf(app).clearNextStartedActivities()

        val screen = unlockScreen()
        // With an entitlement in place, the unlock screen starts the sandbox app as soon as it is
        // set up, without any tap.
        assertEquals(sandbox, shadowOf(screen).nextStartedActivity.component?.packageName)
    }

    @Test
    fun staleGrantIsNotAppliedAndAnEntitlementExpires() {
        // A pending grant recorded with 0 as its time is not applied: the resume still forwards to
        // the unlock screen.
        PendingRewardGrants.record(app, target, 0L)
        val resume = resume(EntitlementLeases.newLeaseId(target))
        assertEquals(CloneEntitlementUnlockActivity::class.java.name, shadowOf(resume).nextStartedActivity.component?.className)

        TTRewardVideoAd.rewardVerified = true
        unlockScreen().tap(app.getString(R.string.unlock_watch_ad))
        resume(EntitlementLeases.newLeaseId(target))
        val granted = EntitlementManager.checkEntitlement(target, 0L)
        // One millisecond past expiresAt, the until > 0 branch of checkEntitlement reports expired
        // and keeps the same expiresAt.
        val later = EntitlementManager.checkEntitlement(target, granted.expiresAt + 1)
        assertEquals(EntitlementStatus(false, app.getString(R.string.unlock_expired), granted.expiresAt), later)
    }

    @Test
    fun invalidLeaseOrTokenEndsTheFlow() {
        val otherPackageLease = EntitlementLeases.newLeaseId("com.example.other")
        // No lease, an unknown string and a lease minted for another package all finish the resume
        // screen without forwarding.
        for (lease in listOf(null, "made-up", otherPackageLease)) {
            val resume = resume(lease)
            assertTrue(resume.isFinishing)
            assertNull(shadowOf(resume).nextStartedActivity)
        }
        // Started directly with a lease id minted for another package, the unlock screen finishes
        // at once and launches nothing.
        val wrongToken = Intent(app, CloneEntitlementUnlockActivity::class.java)
            .putExtra(UnlockLauncher.EXTRA_SOURCE_PACKAGE, target)
            .putExtra(UnlockLauncher.EXTRA_LEASE_ID, otherPackageLease)
        val screen = Robolectric.buildActivity(CloneEntitlementUnlockActivity::class.java, wrongToken).setup().get()
        assertTrue(screen.isFinishing)
        assertNull(shadowOf(screen).nextStartedActivity)
    }
}
