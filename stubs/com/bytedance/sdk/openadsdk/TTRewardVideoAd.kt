// Stand-in for the ad SDK's reward and splash ads (not served): see TTAdSdk.kt.
package com.bytedance.sdk.openadsdk

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView

class TTRewardVideoAd {
    private var listener: RewardAdInteractionListener? = null
    val mediationManager: MediationRewardManager? = MediationRewardManager()

    interface RewardAdInteractionListener {
        fun onAdShow()

        fun onAdClose()

        fun onRewardArrived(isRewardValid: Boolean, rewardType: Int, extraInfo: android.os.Bundle?)
    }

    fun setRewardAdInteractionListener(listener: RewardAdInteractionListener) {
        this.listener = listener
    }

    /**
     * activity is unused, and onAdShow, onRewardArrived and onAdClose fire back to back before
     * this returns, with no video played in between, unlike the SDK.
     */
    fun showRewardVideoAd(activity: Activity) {
        val current = listener ?: return
        current.onAdShow()
        current.onRewardArrived(rewardVerified, 0, null)
        current.onAdClose()
    }

    companion object {
        /** Whether a shown ad's reward is verified; only a test's own call sets it. */
        @JvmStatic
        var rewardVerified = false
    }
}

class MediationRewardManager {
    fun destroy() {}
}

class CSJSplashAd(private val context: Context) {
    private var listener: SplashAdListener? = null

    interface SplashAdListener {
        fun onSplashAdClose(ad: CSJSplashAd, closeType: Int)
    }

    fun setSplashAdListener(listener: SplashAdListener) {
        this.listener = listener
    }

    fun showSplashView(container: ViewGroup) {
        val view = TextView(context)
        view.text = "Ad"
        container.addView(view)
        Handler(Looper.getMainLooper()).postDelayed({
            container.removeView(view)
            listener?.onSplashAdClose(this, 1)
        }, 3000L)
    }
}
