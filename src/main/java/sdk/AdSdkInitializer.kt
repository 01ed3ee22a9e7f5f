/*
 * When the SDK is already initialised, onReady runs synchronously. Otherwise the SDK is
 * initialised with the app id and onReady runs from the success callback. On a failed init, only a
 * warning is logged.
 */
package sdk

import android.content.Context
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdSdk
import logging.LogUtil

object AdSdkInitializer {
    private const val APP_ID = "5600001"

    @JvmStatic
    fun isInitialized(): Boolean = TTAdSdk.isInitSuccess()

    /** Initialises the ad SDK once, then runs [onReady]; at once when it already is. */
    @JvmStatic
    fun initialize(context: Context, onReady: () -> Unit) {
        if (isInitialized()) return onReady()
        val config = TTAdConfig.Builder().appId(APP_ID).build()
        TTAdSdk.init(context.applicationContext, config, object : TTAdSdk.InitCallback {
            override fun success() = onReady()

            override fun fail(code: Int, msg: String) = LogUtil.warn("AdSdkInitializer", "init failed: $code $msg")
        })
    }
}
