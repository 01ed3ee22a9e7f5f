/*
 * Drives the reward-ad test screen, the launch and hot-start ad activities, and AdGate's freshness
 * check. The reward screen loads with the entered title and amount and enables show before verify.
 * Its status line then reflects TTRewardVideoAd.rewardVerified, and a rejected amount puts a code
 * and message on the error line. A launch ad with its flag extra set while CloneSession holds a
 * package is cancelled. Plain launch and hot-start ads show 'Ad' and finish within three seconds.
 */
package com.peldelia.clone.ad

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import ads.AdGate
import ads.CloneSession
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.peldelia.clone.idleMain
import com.peldelia.clone.screenTexts
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdk.AdSdkInitializer

/** The launch ad, the hot-start ad and the reward-ad test screen, on the ad SDK stand-in. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    @Test
    fun rewardTestScreenLoadsShowsAndVerifies() {
        // Reset because the flag is class-level and another test may have left it true.
        TTRewardVideoAd.rewardVerified = false
        val screen = Robolectric.buildActivity(RewardAdTestActivity::class.java).setup().get()
        // Building the screen is enough to initialize the ad SDK.
        assertTrue(AdSdkInitializer.isInitialized())
        assertTrue(screen.sdkVersionText.text.endsWith("stand-in-1.0"))
        screen.titleInput.setText("user-7")
        // A non-numeric amount still loads; the next test shows that 0 is rejected.
        screen.amountInput.setText("many")
        screen.loadButton.performClick()
        assertTrue(screen.statusText.text.endsWith("loaded"))
        assertNotNull(screen.rewardVideoAd)
        assertTrue(screen.showButton.isEnabled)
        assertFalse(screen.verifyButton.isEnabled)

        // Show then verify with no reward gives 'no reward'; the same two clicks after the flag is
        // set give 'reward verified'.
        screen.showButton.performClick()
        screen.verifyButton.performClick()
        assertTrue(screen.statusText.text.endsWith("no reward"))

        TTRewardVideoAd.rewardVerified = true
        screen.showButton.performClick()
        screen.verifyButton.performClick()
        assertTrue(screen.statusText.text.endsWith("reward verified"))
    }

    @Test
    fun rewardLoadErrorIsShownOnTheErrorLine() {
        val screen = Robolectric.buildActivity(RewardAdTestActivity::class.java).setup().get()
        // An amount of 0 fails the load and shows 40006 at the start of the error line, with the
        // minimum-amount message at its end.
        screen.amountInput.setText("0")
        screen.loadButton.performClick()
        assertEquals(View.VISIBLE, screen.errorText.visibility)
        assertTrue(screen.errorText.text.startsWith("40006"))
        assertTrue(screen.errorText.text.endsWith("reward amount must be at least 1"))
        // A -1 code with a null message hides the error line again.
        screen.showMessage(-1, null)
        assertEquals(View.GONE, screen.errorText.visibility)
    }

    @Test
    fun staleLaunchAdIsCancelled() {
        CloneSession.currentPackage = "com.example.mail"
        // The flag extra is set while CloneSession already holds a package, so the activity
        // finishes with RESULT_CANCELED.
        val intent = Intent().putExtra(CloneLaunchAdActivity.flagExtraKey, true)
        val activity = Robolectric.buildActivity(CloneLaunchAdActivity::class.java, intent).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun launchAndHotStartAdsShowThenEnd() {
        for (type in listOf(CloneLaunchAdActivity::class.java, HotStartSplashActivity::class.java)) {
            val activity = Robolectric.buildActivity(type).setup().get()
            assertEquals(listOf("Ad"), activity.screenTexts())
            assertFalse(activity.isFinishing)
            // Three seconds of looper time is enough for both ads to finish; before that they stay
            // open.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun launchAdIsValidOnlyForAFreshLaunchOfThePreparedPackage() {
        idleMain()
        // A check at the prepare time for the prepared package passes. A different package, a time
        // 11 seconds earlier and Long.MAX_VALUE all fail, so both too-early and far-later times
        // are rejected.
        val now = SystemClock.elapsedRealtime()
        AdGate.prepare("com.example.mail")
        assertTrue(AdGate.isLaunchValid(now, "com.example.mail"))
        assertFalse(AdGate.isLaunchValid(now, "com.example.maps"))
        assertFalse(AdGate.isLaunchValid(now - 11_000, "com.example.mail"))
        assertFalse(AdGate.isLaunchValid(Long.MAX_VALUE, "com.example.mail"))
        // After prepare(null), even a null package does not match.
        AdGate.prepare(null)
        assertFalse(AdGate.isLaunchValid(now, null))
    }
}
