// Stand-in for the ad SDK's ad loader (not served): see TTAdSdk.kt.
package com.bytedance.sdk.openadsdk

import android.content.Context

class TTAdNative(private val context: Context) {
    interface RewardVideoAdListener {
        fun onError(code: Int, message: String)

        fun onRewardVideoAdLoad(ad: TTRewardVideoAd)
    }

    interface CSJSplashAdListener {
        fun onSplashLoadSuccess(ad: CSJSplashAd)

        fun onSplashLoadFail(code: Int, message: String)
    }

    fun loadRewardVideoAd(adSlot: AdSlot, listener: RewardVideoAdListener) {
        if (adSlot.rewardAmount < 1) listener.onError(40006, "reward amount must be at least 1")
        else listener.onRewardVideoAdLoad(TTRewardVideoAd())
    }

    /**
     * timeout is ignored and success is reported before this returns, unlike the SDK, which
     * fetches the ad over the network.
     */
    fun loadSplashAd(adSlot: AdSlot, listener: CSJSplashAdListener, timeout: Int) {
        listener.onSplashLoadSuccess(CSJSplashAd(context))
    }
}
