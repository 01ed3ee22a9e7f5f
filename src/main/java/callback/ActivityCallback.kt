/*
 * A Runnable handed to the ad presenter. When run, it logs the ad screen's id and finishes the
 * activity it was built for.
 */
package callback

import android.app.Activity
import logging.LogUtil

/** Ends an ad activity once its ad is done; [id] names the ad screen in the log. */
class ActivityCallback(private val id: Int, private val activity: Activity) : Runnable {
    override fun run() {
        LogUtil.debug("ActivityCallback", "ad done: $id")
        activity.finish()
    }
}
