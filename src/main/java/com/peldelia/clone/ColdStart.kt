// The no-install cold start. The engine that really runs an APK without installing it is not part of this
// tree: this is a plain stand-in for it that checks the APK, prepares the runtime files, hosts the clone in
// StubActivity and hands the runtime over to it.
package com.peldelia.clone

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import ads.CloneSession
import codec.XorDecoder
import com.peldelia.virtux.noinstall.CloneInfo
import com.peldelia.virtux.noinstall.stub.StubActivity
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import runtime.RuntimeFiles
import trace.DebugTrace

/**
 * Starts [app] in [StubActivity]; true once it runs there within [startTimeoutMs], after which the runtime
 * files belong to the clone and the splash ends. False when the APK cannot be read or the start is late.
 */
suspend fun coldStartNoInstall(
    context: NoInstallSplashActivity,
    app: CloneInfo,
    startTimeoutMs: Long,
    splashTaskStartMs: Long,
): Boolean {
    // The APK at the clone's recorded path; it must be readable before anything else happens.
    val apk = File(app.targetApkPath)
    // An unreadable APK skips the whole block, so started is false without any wait. Otherwise a
    // timeout makes withTimeoutOrNull return null, which also gives false. The timeout can only
    // cut in at the suspending wait in startInStub, not during the blocking copy.
    val started = apk.canRead() && withTimeoutOrNull(startTimeoutMs) {
        val runtimeDir = RuntimeFiles.dir(context, app.sandboxId)
        runtimeDir.mkdirs()
        // The APK is copied as base.apk into the sandbox's runtime folder, replacing any copy from
        // an earlier start.
        apk.copyTo(File(runtimeDir, "base.apk"), overwrite = true)
        startInStub(context, app)
    } != null
    // The trace is written whether or not the start worked. elapsedMs counts from
    // splashTaskStartMs, so it includes whatever ran before this call.
    DebugTrace.record(
        "coldStart",
        DebugTrace.sandboxFields(context, app) +
            mapOf("started" to started, "elapsedMs" to SystemClock.elapsedRealtime() - splashTaskStartMs),
        "coldStartNoInstall",
        "",
    )
    // On failure, the splash activity stays open with its flag untouched, and the caller decides
    // what follows.
    if (!started) return false
    CloneSession.currentPackage = app.targetPackageName
    // Set before finish, so the flag is already in place when the splash tears down.
    context.cleanupSkipped = true
    context.finish()
    return true
}

/** Starts StubActivity for [app] and returns once it has been created. */
private suspend fun startInStub(context: Activity, app: CloneInfo) = suspendCancellableCoroutine { continuation ->
    val key = XorDecoder.decode(byteArrayOf(), byteArrayOf())
    val application = context.application
    val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // Only the StubActivity carrying this sandbox's id ends the wait. Other activities,
            // including stubs for other sandboxes, are ignored.
            if (activity is StubActivity && activity.intent.getStringExtra(key) == app.sandboxId) {
                // Unregistered before resuming, so a later StubActivity cannot resume the finished
                // continuation a second time.
                application.unregisterActivityLifecycleCallbacks(this)
                continuation.resume(Unit)
            }
        }

        override fun onActivityStarted(activity: Activity) {}

        override fun onActivityResumed(activity: Activity) {}

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {}
    }
    application.registerActivityLifecycleCallbacks(callbacks)
    // If the timeout cancels the wait, the callbacks are removed so they do not outlive the start
    // attempt.
    continuation.invokeOnCancellation { application.unregisterActivityLifecycleCallbacks(callbacks) }
    // Started only after the callbacks are registered, so a stub that is created quickly cannot be
    // missed.
    context.startActivity(Intent(context, StubActivity::class.java).putExtra(key, app.sandboxId))
}
