// Stand-in for the ad SDK (com.bytedance.sdk.openadsdk, not served): only the members the app calls. It shows
// no real ads: a loaded reward ad reports its events to the app's listener when shown, and its reward is
// "not rewarded" unless a test's own call sets TTRewardVideoAd.rewardVerified; a splash ad is a plain view
// that closes after its display time.
package com.bytedance.sdk.openadsdk

import android.content.Context

object TTAdSdk {
    private var initialized = false

    interface InitCallback {
        fun success()

        fun fail(code: Int, msg: String)
    }

    @JvmStatic
    fun init(context: Context, config: TTAdConfig, callback: InitCallback) {
        initialized = true
        callback.success()
    }

    @JvmStatic
    fun isInitSuccess(): Boolean = initialized

    @JvmStatic
    fun getAdManager(): TTAdManager? = if (initialized) TTAdManager() else null
}

class TTAdConfig private constructor(val appId: String) {
    class Builder {
        private var appId = ""

        fun appId(appId: String) = apply { this.appId = appId }

        fun build() = TTAdConfig(appId)
    }
}

class TTAdManager {
    /**
     * sdkVersion is a fixed string in this stub.
     */
    val sdkVersion: String = "stand-in-1.0"

    fun createAdNative(context: Context) = TTAdNative(context)
}

class AdSlot private constructor(val codeId: String, val userID: String?, val rewardAmount: Int) {
    class Builder {
        private var codeId = ""
        private var userID: String? = null
        private var rewardAmount = 1

        fun setCodeId(codeId: String) = apply { this.codeId = codeId }

        fun setUserID(userID: String) = apply { this.userID = userID }

        fun setRewardAmount(rewardAmount: Int) = apply { this.rewardAmount = rewardAmount }

        fun build() = AdSlot(codeId, userID, rewardAmount)
    }
}
