/*
 * Starts a sandbox app's launch intent with the handoff, status key and user id as extras, and
 * marks the app as the session's clone. It then registers a one-shot receiver that clears that
 * mark when the app's launcher reports it stopped. A missing launch intent or a failed start
 * returns false before any state changes.
 */
package mg

import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import ads.CloneSession
import codec.XorDecoder
import com.peldelia.virtux.core.plugin.LauncherStoppedReceiver
import launcher.LauncherState

/** Launches an installed sandbox app. */
object CloneLauncher {
    const val EXTRA_HANDOFF = "com.peldelia.clone.extra.HANDOFF"
    const val EXTRA_RUNTIME_STATUS_KEY = "com.peldelia.clone.extra.RUNTIME_STATUS_KEY"
    const val EXTRA_EXTERNAL_USER_ID = "com.peldelia.clone.extra.EXTERNAL_USER_ID"

    /**
     * Starts the sandbox app of [appInfo], handing it [handoff] to send once it has taken over; until its
     * launcher reports that it stopped, it is the clone of this session. Says whether it started.
     */
    fun launch(
        context: Context,
        appInfo: ApplicationInfo,
        newTask: Boolean,
        runtimeStatusKey: String,
        externalUserId: String,
        handoff: PendingIntent,
    ): Boolean {
        // Null when the package has no launch intent. In that case nothing is started or
        // registered.
        val intent = context.packageManager.getLaunchIntentForPackage(appInfo.packageName) ?: return false
        if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra(EXTRA_HANDOFF, handoff)
            .putExtra(EXTRA_RUNTIME_STATUS_KEY, runtimeStatusKey)
            .putExtra(EXTRA_EXTERNAL_USER_ID, externalUserId)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // A failed start returns before the session mark or the receiver is touched.
            return false
        }
        CloneSession.currentPackage = appInfo.packageName
        val app = context.applicationContext
        // lateinit so the stop handler can unregister its own receiver.
        lateinit var receiver: LauncherStoppedReceiver
        receiver = LauncherStoppedReceiver(LauncherState(appInfo.packageName)) { state ->
            app.unregisterReceiver(receiver)
            // Clears the mark only if it still names this package, so a clone launched later keeps
            // its mark.
            if (CloneSession.currentPackage == state.launcherPackage) CloneSession.currentPackage = null
        }
        val filter = IntentFilter(XorDecoder.decode(byteArrayOf(), byteArrayOf()))
        // Registered on the application context so the receiver outlives an activity caller. It is
        // exported so broadcasts from other apps reach it.
        app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        return true
    }
}
