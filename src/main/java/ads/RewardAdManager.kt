/*
 * Holds two reward-ad flows. The test-screen flow keeps at most one loaded ad and one reward
 * verdict per slot, and reports to the test activity through a weak reference. The show flow loads
 * from the fixed slot and forwards each SDK event to the caller's lambdas. In the unlock scene, a
 * valid reward also records a pending grant for the unlock activity's target package.
 */
package ads

import android.app.Activity
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.peldelia.clone.CloneEntitlementUnlockActivity
import com.peldelia.clone.ad.RewardAdTestActivity
import entitlement.PendingRewardGrants
import java.lang.ref.WeakReference
import se.AdScene
import sdk.AdSdkInitializer

/** Loads and shows reward ads: on the reward-ad test screen, and for the unlock screen. */
object RewardAdManager {
    /** The reward ad's code id. */
    const val slot = "988000001"

    /**
     * Only the test-screen flow fills this map. A new load for a slot destroys the previous ad
     * first.
     */
    private val loadedAds = HashMap<String, TTRewardVideoAd>()
    /**
     * The last reward verdict per slot, taken from onRewardArrived. destroy clears it together
     * with the ad.
     */
    private val verifiedRewards = HashMap<String, Boolean>()
    /**
     * Weak, so a finished test screen is not kept alive. Once it is gone, verifyReward does
     * nothing.
     */
    private var testScreen = WeakReference<RewardAdTestActivity>(null)

    private fun loadAd(activity: Activity, slot: String, userId: String, amount: Int, listener: TTAdNative.RewardVideoAdListener) {
        // A missing ad manager is reported through the listener's own onError, so callers handle
        // it like a failed load.
        val adNative = TTAdSdk.getAdManager()?.createAdNative(activity) ?: return listener.onError(-1, "ad SDK is not initialized")
        adNative.loadRewardVideoAd(AdSlot.Builder().setCodeId(slot).setUserID(userId).setRewardAmount(amount).build(), listener)
    }

    /** Loads a reward ad for the test screen and shows the result there. */
    fun loadRewardAd(activity: RewardAdTestActivity, slot: String, userId: String, amount: Int) {
        testScreen = WeakReference(activity)
        activity.setStatus("loading")
        loadAd(activity, slot, userId, amount, object : TTAdNative.RewardVideoAdListener {
            override fun onError(code: Int, message: String) {
                activity.setStatus("load failed")
                activity.showMessage(code, message)
            }

            override fun onRewardVideoAdLoad(ad: TTRewardVideoAd) {
                // Drops the old ad and its verdict before storing the new one, so verifyReward
                // cannot report a reward from an earlier ad.
                destroy(slot)
                loadedAds[slot] = ad
                ad.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
                    override fun onAdShow() = activity.setStatus("showing")

                    override fun onAdClose() {
                        activity.setStatus("closed")
                        activity.verifyButton.isEnabled = true
                    }

                    override fun onRewardArrived(isRewardValid: Boolean, rewardType: Int, extraInfo: android.os.Bundle?) {
                        verifiedRewards[slot] = isRewardValid
                    }
                })
                activity.rewardVideoAd = ad
                activity.showButton.isEnabled = true
                activity.setStatus("loaded")
            }
        })
    }

    /** Shows on the test screen whether the last shown ad of [slot] verified its reward. */
    fun verifyReward(slot: String) {
        // A slot with no recorded verdict, or with a false one, shows "no reward".
        testScreen.get()?.setStatus(if (verifiedRewards[slot] == true) "reward verified" else "no reward")
    }

    fun destroy(slot: String) {
        // Destroys the SDK ad through its mediation manager when one is stored. An unknown slot
        // changes nothing.
        loadedAds.remove(slot)?.mediationManager?.destroy()
        verifiedRewards.remove(slot)
    }

    /**
     * Loads and shows a reward ad in [activity]. A verified reward on the unlock screen is also left as a
     * pending grant for its package. [onEnd] runs last, whatever happened.
     */
    fun show(
        activity: Activity,
        scene: AdScene,
        onClose: () -> Unit,
        onError: () -> Unit,
        onReward: () -> Unit,
        onShow: () -> Unit,
        onNoReward: (() -> Unit)?,
        onEnd: () -> Unit,
    ) {
        AdSdkInitializer.initialize(activity) {
            // Always uses the fixed slot code id, an empty user id and a reward amount of one.
            loadAd(activity, slot, "", 1, object : TTAdNative.RewardVideoAdListener {
                override fun onError(code: Int, message: String) {
                    // onEnd follows onError here and follows onClose on close, so each of those
                    // outcomes ends with it.
                    onError()
                    onEnd()
                }

                override fun onRewardVideoAdLoad(ad: TTRewardVideoAd) {
                    ad.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
                        override fun onAdShow() = onShow()

                        override fun onAdClose() {
                            onClose()
                            onEnd()
                        }

                        override fun onRewardArrived(isRewardValid: Boolean, rewardType: Int, extraInfo: android.os.Bundle?) {
                            // An invalid reward only calls onNoReward, when it is given. No grant
                            // is recorded and onReward does not run.
                            if (!isRewardValid) return onNoReward?.invoke() ?: Unit
                            // Only the unlock scene inside the unlock activity leaves a pending
                            // grant. It uses the activity's target package and the current
                            // wall-clock time, and record makes it usable for ten minutes.
                            if (scene == AdScene.UNLOCK && activity is CloneEntitlementUnlockActivity) {
                                PendingRewardGrants.record(activity, activity.targetPackage, System.currentTimeMillis())
                            }
                            onReward()
                        }
                    })
                    // The ad is shown as soon as it loads, and this flow keeps no reference to it
                    // afterwards.
                    ad.showRewardVideoAd(activity)
                }
            })
        }
    }
}
