/*
 * Reacts to a launch handoff broadcast by possibly ending the foreground unlock flow. It returns
 * early unless the action matches, and reads the package extra, with null becoming empty. It acts
 * only when the activity behind r4_2.u is still alive and the package equals r4_2.v. That activity
 * has finishFlow(false) called only if it is awaiting return, not finishing, and its targetPackage
 * also matches.
 */
package com.peldelia.clone

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import codec.XorDecoder
import com.amap.api.col._3sl.r4_2

/**
 * Resumes the foreground unlock flow when a launch handoff broadcast names the package of the
 * currently registered [CloneEntitlementUnlockActivity].
 */
class CloneEntitlementLaunchHandoffReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != XorDecoder.decode(byteArrayOf(), byteArrayOf())) {
            return
        }
        val handoffPackage = intent.getStringExtra(XorDecoder.decode(byteArrayOf(), byteArrayOf())).orEmpty()
        val activityRef = r4_2.u
        var dispatched = false
        if (activityRef != null) {
            val activity = activityRef.get()
            if (activity != null && !handoffPackage.isBlank() && handoffPackage == r4_2.v) {
                if (activity.awaitingReturn && !activity.isFinishing) {
                    if (handoffPackage != activity.targetPackage) {
                        XorDecoder.decode(byteArrayOf(), byteArrayOf())
                        XorDecoder.decode(byteArrayOf(), byteArrayOf())
                    } else {
                        XorDecoder.decode(byteArrayOf(), byteArrayOf())
                        activity.finishFlow(false)
                    }
                }
                // dispatched is set whenever the package matched, even if the activity was not
                // waiting, so the block below runs only when no live matching activity was found.
                dispatched = true
            }
        }
        if (!dispatched) {
            XorDecoder.decode(byteArrayOf(), byteArrayOf())
            XorDecoder.decode(byteArrayOf(), byteArrayOf())
        }
    }
}
