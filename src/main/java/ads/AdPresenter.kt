/*
 * Both entry points log their arguments and then take the same splash path. That path replaces the
 * activity's content with an empty container and initialises the ad SDK. It then loads one splash
 * ad with a 3.5-second limit. The callback runs when the ad closes, when loading fails, or when
 * there is no ad manager.
 */
package ads

import android.app.Activity
import android.widget.FrameLayout
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import logging.LogUtil
import sdk.AdSdkInitializer

/** Shows splash ads in the ad activities and runs their callback when the ad ends or fails. */
object AdPresenter {
    private const val TAG = "AdPresenter"
    private const val SPLASH_CODE_ID = "888000001"
    /**
     * The number of milliseconds passed to loadSplashAd as its load limit.
     */
    private const val LOAD_TIMEOUT_MS = 3_500

    @JvmStatic
    fun showLaunchAd(activity: Activity, pkg: String?, isLaunchAd: Boolean, launchTime: Long, isSecondAd: Boolean, callback: Runnable) {
        LogUtil.info(TAG, "launch ad for $pkg at $launchTime (launch: $isLaunchAd, second: $isSecondAd)")
        showSplash(activity, callback)
    }

    @JvmStatic
    fun showHotStartAd(activity: Activity, hotStart: Boolean, launchTime: Long, callback: Runnable, scene: Int) {
        LogUtil.info(TAG, "hot-start ad $scene at $launchTime (hot start: $hotStart)")
        showSplash(activity, callback)
    }

    private fun showSplash(activity: Activity, callback: Runnable) {
        // The activity's whole content becomes this container, so the splash view is the only
        // thing on screen.
        val container = FrameLayout(activity)
        activity.setContentView(container)
        AdSdkInitializer.initialize(activity) {
            // With no ad manager there is nothing to load, so the callback runs at once and the
            // activity can move on.
            val adNative = TTAdSdk.getAdManager()?.createAdNative(activity) ?: return@initialize callback.run()
            val slot = AdSlot.Builder().setCodeId(SPLASH_CODE_ID).build()
            adNative.loadSplashAd(slot, object : TTAdNative.CSJSplashAdListener {
                override fun onSplashLoadSuccess(ad: CSJSplashAd) {
                    ad.setSplashAdListener(object : CSJSplashAd.SplashAdListener {
                        // After a successful load, closing the ad is the only way the callback
                        // runs, whatever the closeType.
                        override fun onSplashAdClose(ad: CSJSplashAd, closeType: Int) = callback.run()
                    })
                    ad.showSplashView(container)
                }

                override fun onSplashLoadFail(code: Int, message: String) {
                    LogUtil.warn(TAG, "splash ad failed: $code $message")
                    callback.run()
                }
            }, LOAD_TIMEOUT_MS)
        }
    }
}
