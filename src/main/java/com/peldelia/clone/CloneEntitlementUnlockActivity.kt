/*
 * Checks that a handoff for one target package is valid, optionally obtains app-list permission,
 * confirms the entitlement again and then starts the cloned app through CloneLauncher before
 * closing itself. onCreate validates the handoff token or a saved flag and sets up the Compose
 * screen. onResume then drives a small state machine keyed on the current statusText value.
 * launchVerification and the companion's rewarded-ad path both lead to checkAndLaunch. After a
 * start, window-focus changes and mainHandler timers decide when finishFlow runs, and
 * pendingTimeout always holds at most one pending timer.
 */
package com.peldelia.clone

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope

import com.amap.api.col._3sl.r4_2
import com.peldelia.clone.settings.IS_APP_LIST_PERMISSTION_USER_GRANTED

import ef.CloneEngine

import codec.XorDecoder

import java.lang.ref.WeakReference
import java.nio.charset.StandardCharsets

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.launch

import mg.CloneLauncher

import qf.AppStore

import se.AdScene
import ads.RewardAdManager

import sg.r_2
import sg.u_2

import tf.AdConfig

import unlock.UnlockLauncher

import vf.CloneApp

import we.AppListPermission

import ye.EntitlementManager
import ye.LaunchOutcome
import ye.LaunchRecords
import ye.UnlockCallbacks

/**
 * Screen state is exposed as public Compose MutableState so the screen and the companion can read
 * and write it. The activity's own writes happen in lifecycle callbacks, on mainHandler, or in
 * lifecycleScope coroutines, which run on the main thread.
 */
public class CloneEntitlementUnlockActivity : BaseActivity() {

    /**
     * Holds the two intent and bundle keys and the ad-gated unlock path, which calls back into an
     * activity instance passed in by the caller.
     */
    public companion object {
        @JvmField
        public val SAVED_VERIFIED_KEY: String

        @JvmField
        public val EXTRA_SKIP_CHECKS: String

        /**
         * Each key is produced by XOR-ing every byte with a repeating mask and reading the result
         * as UTF-8. The mask index wraps at the mask's own length, so a 5-byte mask over 12 bytes
         * uses mask positions 0–4, then 0–4, then 0–1.
         */
        init {
            val savedKeyBytes = byteArrayOf()
            val savedKeyMask = byteArrayOf()
            var savedKeyPos = 0
            var savedKeyMaskPos = 0
            while (savedKeyPos < savedKeyBytes.size) {
                if (savedKeyMaskPos >= savedKeyMask.size) {
                    savedKeyMaskPos = 0
                }
                savedKeyBytes[savedKeyPos] = (savedKeyBytes[savedKeyPos].toInt() xor savedKeyMask[savedKeyMaskPos].toInt()).toByte()
                savedKeyPos++
                savedKeyMaskPos++
            }
            SAVED_VERIFIED_KEY = String(savedKeyBytes, StandardCharsets.UTF_8)

            val skipBytes = byteArrayOf()
            val skipMask = byteArrayOf()
            var skipPos = 0
            var skipMaskPos = 0
            while (skipPos < skipBytes.size) {
                if (skipMaskPos >= skipMask.size) {
                    skipMaskPos = 0
                }
                skipBytes[skipPos] = (skipBytes[skipPos].toInt() xor skipMask[skipMaskPos].toInt()).toByte()
                skipPos++
                skipMaskPos++
            }
            EXTRA_SKIP_CHECKS = String(skipBytes, StandardCharsets.UTF_8)
        }

        /** Shows a rewarded ad and unlocks the target once the ad has finished and the reward was earned. */
        @JvmStatic
        public fun runEntitlementCheck(
            activity: CloneEntitlementUnlockActivity,
            onComplete: (Boolean) -> Unit,
            onDenied: () -> Unit
        ) {
            // When ads are disabled, only a toast is shown, and neither onComplete nor onDenied is
            // called. Unlike the companion init, this mask index wraps at a fixed 8 instead of at
            // the mask's length.
            if (!AdConfig.enabled) {
                val toastBytes = byteArrayOf()
                val toastMask = byteArrayOf()
                var toastPos = 0
                var toastMaskPos = 0
                while (toastPos < toastBytes.size) {
                    if (toastMaskPos >= 8) {
                        toastMaskPos = 0
                    }
                    toastBytes[toastPos] = (toastBytes[toastPos].toInt() xor toastMask[toastMaskPos].toInt()).toByte()
                    toastPos++
                    toastMaskPos++
                }
                Toast.makeText(activity, String(toastBytes, StandardCharsets.UTF_8), Toast.LENGTH_SHORT).show()
            } else {
                // onComplete(true) reports that the ad flow has started, and every later callback
                // reports false. The three flags are shared by the callbacks, so whichever of
                // "finished" and "reward earned" arrives second triggers the launch.
                onComplete(true)
                val adFinished = Ref.BooleanRef()
                val rewardEarned = Ref.BooleanRef()
                val launchHandled = Ref.BooleanRef()
                RewardAdManager.show(
                    activity,
                    AdScene.UNLOCK,
                    {
                        onComplete(false)
                        adFinished.element = true
                        maybeProceed(adFinished, rewardEarned, launchHandled, activity)
                    },
                    {
                        onComplete(false)
                        onDenied()
                    },
                    {
                        onComplete(false)
                        rewardEarned.element = true
                        maybeProceed(adFinished, rewardEarned, launchHandled, activity)
                    },
                    { onComplete(false) },
                    null,
                    { activity.busy.value = false }
                )
            }
        }

        /**
         * Launches only once both flags are true, whatever order they were set in. For example,
         * reward first then finish gives false then true, so only the second call proceeds.
         * launchHandled is set before checkAndLaunch, so a repeated callback after that does
         * nothing.
         */
        @JvmStatic
        public fun maybeProceed(
            adFinished: Ref.BooleanRef, rewardEarned: Ref.BooleanRef, launchHandled: Ref.BooleanRef, activity: CloneEntitlementUnlockActivity
        ) {
            if (adFinished.element && rewardEarned.element && !launchHandled.element) {
                launchHandled.element = true
                val logBytes = byteArrayOf()
                val logMask = byteArrayOf()
                var logPos = 0
                var logMaskPos = 0
                while (logPos < logBytes.size) {
                    if (logMaskPos >= 8) {
                        logMaskPos = 0
                    }
                    logBytes[logPos] = (logBytes[logPos].toInt() xor logMask[logMaskPos].toInt()).toByte()
                    logPos++
                    logMaskPos++
                }
                String(logBytes, StandardCharsets.UTF_8)
                activity.checkAndLaunch()
            }
        }
    }

    /**
     * Text derived with the same repeating 8-byte XOR scheme in the init block.
     */
    private val logTag: String

    /**
     * True from a successful clone start until resetState runs. While it is true, onResume does
     * nothing, and only then are focus changes tracked.
     */
    internal var awaitingReturn = false
    /**
     * Set when the window loses focus while awaiting a return. Only a later regain of focus after
     * such a loss schedules the short finish timer.
     */
    private var focusLost = false
    /**
     * The single scheduled finishFlow runnable. Every path removes the old one before posting a
     * new one, so two timers never race.
     */
    private var pendingTimeout: Runnable? = null

    /**
     * Besides being displayed, this value is compared with fixed strings in onResume to decide
     * which step runs next.
     */
    public val statusText: MutableState<String>
    /**
     * Starts at -1 and is reset to -1 while waiting for permission. Otherwise it holds the
     * expiresAt value of the last entitlement result.
     */
    public val timestamp: MutableState<Long>
    /**
     * Guards launchVerification and requestPermissions against starting while work is in progress.
     * The coroutine's finally block and the ad flow's last callback clear it.
     */
    public val busy: MutableState<Boolean>

    /**
     * Empty until onCreate assigns it, so the isBlank guards in onResume and launchVerification
     * return early before then.
     */
    internal var targetPackage: String
    /**
     * Saved to the bundle under SAVED_VERIFIED_KEY, so a recreated activity skips the token check.
     */
    private var dataValid: Boolean = false
    /**
     * Makes onResume call requestPermissions at most once per activity instance.
     */
    private var startupDone: Boolean = false
    /**
     * Makes requestPermissions set up its permission request at most once per instance.
     */
    private var permissionRequested: Boolean = false
    /**
     * Cached in onCreate; checkAndLaunch looks the package up again if this is null.
     */
    private var entitlementInfo: CloneApp? = null
    /**
     * Bound to the main looper, so the finish timers run on the UI thread.
     */
    private val mainHandler: Handler

    /**
     * Derives logTag and the initial status text with the 8-byte-wrapping XOR scheme, then creates
     * the Compose state and the main-thread handler.
     */
    init {
        val tagBytes = byteArrayOf()
        val tagMask = byteArrayOf()
        var tagPos = 0
        var tagMaskPos = 0
        while (tagPos < tagBytes.size) {
            if (tagMaskPos >= 8) {
                tagMaskPos = 0
            }
            tagBytes[tagPos] = (tagBytes[tagPos].toInt() xor tagMask[tagMaskPos].toInt()).toByte()
            tagPos++
            tagMaskPos++
        }
        logTag = String(tagBytes, StandardCharsets.UTF_8)
        targetPackage = ""
        val statusBytes = byteArrayOf()
        val statusMask = byteArrayOf()
        var statusPos = 0
        var statusMaskPos = 0
        while (statusPos < statusBytes.size) {
            if (statusMaskPos >= 8) {
                statusMaskPos = 0
            }
            statusBytes[statusPos] = (statusBytes[statusPos].toInt() xor statusMask[statusMaskPos].toInt()).toByte()
            statusPos++
            statusMaskPos++
        }
        statusText = mutableStateOf(String(statusBytes, StandardCharsets.UTF_8))
        // -1 is the initial "no time" value, matching the default used when reading the intent
        // extra.
        timestamp = mutableStateOf(-1L)
        busy = mutableStateOf(false)
        mainHandler = Handler(Looper.getMainLooper())
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With the skip flag set, the activity verifies nothing. It reads the package only so
        // finishFlow can report it to UnlockCallbacks, then closes.
        val isSkipChecks = intent.getBooleanExtra(EXTRA_SKIP_CHECKS, false)
        if (isSkipChecks) {
            val extraBytes = byteArrayOf()
            val extraMask = byteArrayOf()
            var extraPos = 0
            var extraMaskPos = 0
            while (extraPos < extraBytes.size) {
                if (extraMaskPos >= 8) {
                    extraMaskPos = 0
                }
                extraBytes[extraPos] = (extraBytes[extraPos].toInt() xor extraMask[extraMaskPos].toInt()).toByte()
                extraPos++
                extraMaskPos++
            }
            targetPackage = intent.getStringExtra(String(extraBytes, StandardCharsets.UTF_8)) ?: ""
            val logBytes = byteArrayOf()
            val logMask = byteArrayOf()
            var logPos = 0
            var logMaskPos = 0
            while (logPos < logBytes.size) {
                if (logMaskPos >= 8) {
                    logMaskPos = 0
                }
                logBytes[logPos] = (logBytes[logPos].toInt() xor logMask[logMaskPos].toInt()).toByte()
                logPos++
                logMaskPos++
            }
            String(logBytes, StandardCharsets.UTF_8)
            finishFlow(openMain = false)
            return
        }

        targetPackage = intent.getStringExtra(UnlockLauncher.EXTRA_SOURCE_PACKAGE) ?: ""
        // After recreation, the saved flag stands in for the handoff token, which has already been
        // checked.
        dataValid = savedInstanceState?.getBoolean(SAVED_VERIFIED_KEY, false) ?: false

        if (!dataValid) {
            // On a first start, the lease id from the intent must match the source package
            // according to EntitlementManager.verifyHandoffToken.
            val receivedToken = intent.getStringExtra(UnlockLauncher.EXTRA_LEASE_ID)
            dataValid = EntitlementManager.verifyHandoffToken(targetPackage, receivedToken)
        }

        // A failed check ends the flow without opening the main screen.
        if (!dataValid) {
            Toast.makeText(this, XorDecoder.decode(byteArrayOf(), byteArrayOf()), Toast.LENGTH_SHORT).show()
            finishFlow(openMain = false)
            return
        }

        // A blank package or a package that CloneApp cannot resolve also ends the flow. This
        // guarantees that entitlementInfo is non-null once setContent runs.
        entitlementInfo = CloneApp.fromPackage(targetPackage)

        if (targetPackage.isBlank() || entitlementInfo == null) {
            Toast.makeText(this, XorDecoder.decode(byteArrayOf(), byteArrayOf()), Toast.LENGTH_SHORT).show()
            finishFlow(openMain = false)
            return
        }

        // The initial status and timestamp come from intent extras, with a fallback status and a
        // -1 timestamp. Because onResume keys its decisions on this status, the sender controls
        // which step runs first.
        statusText.value = intent.getStringExtra(XorDecoder.decode(byteArrayOf(), byteArrayOf()))
            ?: XorDecoder.decode(byteArrayOf(), byteArrayOf())
        setTimestamp(intent.getLongExtra(XorDecoder.decode(byteArrayOf(), byteArrayOf()), -1L))
        XorDecoder.decode(byteArrayOf(), byteArrayOf())
        XorDecoder.decode(byteArrayOf(), byteArrayOf())
        enableEdgeToEdge()
        setContent {
            CloneEntitlementUnlockScreen(activity = this@CloneEntitlementUnlockActivity)
        }
    }

    /**
     * Removes any pending finish timer so finishFlow never runs against a destroyed activity.
     */
    public override fun onDestroy() {
        pendingTimeout?.let { mainHandler.removeCallbacks(it) }
        pendingTimeout = null
        super.onDestroy()
    }

    /**
     * The checks run in a fixed order. While awaiting a return, focus handling takes over. A blank
     * package or a finishing activity does nothing. If the engine is not ready, the method returns
     * and the next resume retries.
     */
    public override fun onResume() {
        super.onResume()
        if (awaitingReturn) {
            val waitBytes = byteArrayOf()
            val waitMask = byteArrayOf()
            var waitPos = 0
            var waitMaskPos = 0
            while (waitPos < waitBytes.size) {
                if (waitMaskPos >= 8) {
                    waitMaskPos = 0
                }
                waitBytes[waitPos] = (waitBytes[waitPos].toInt() xor waitMask[waitMaskPos].toInt()).toByte()
                waitPos++
                waitMaskPos++
            }
            String(waitBytes, StandardCharsets.UTF_8)
            return
        }
        if (targetPackage.isBlank() || isFinishing) return
        if (!CloneEngine.isReady) {
            val notReadyBytes = byteArrayOf()
            val notReadyMask = byteArrayOf()
            var notReadyPos = 0
            var notReadyMaskPos = 0
            while (notReadyPos < notReadyBytes.size) {
                if (notReadyMaskPos >= 8) {
                    notReadyMaskPos = 0
                }
                notReadyBytes[notReadyPos] = (notReadyBytes[notReadyPos].toInt() xor notReadyMask[notReadyMaskPos].toInt()).toByte()
                notReadyPos++
                notReadyMaskPos++
            }
            String(notReadyBytes, StandardCharsets.UTF_8)
            return
        }
        // If the package needs app-list permission and it is granted, verification runs only when
        // the status equals one specific value; any other status falls through. If permission is
        // missing, the status switches to waiting, the timestamp is cleared, and the permission is
        // requested once.
        val needsPermission = EntitlementManager.needsAppListPermission(targetPackage)
        val handled: Boolean
        if (needsPermission) {
            if (AppListPermission.isGranted(this)) {
                val statusVal = statusText.value
                val grantedBytes = byteArrayOf()
                val grantedMask = byteArrayOf()
                var grantedPos = 0
                var grantedMaskPos = 0
                while (grantedPos < grantedBytes.size) {
                    if (grantedMaskPos >= 8) {
                        grantedMaskPos = 0
                    }
                    grantedBytes[grantedPos] = (grantedBytes[grantedPos].toInt() xor grantedMask[grantedMaskPos].toInt()).toByte()
                    grantedPos++
                    grantedMaskPos++
                }
                if (statusVal != String(grantedBytes, StandardCharsets.UTF_8)) {
                    handled = false
                } else {
                    launchVerification()
                    handled = true
                }
            } else {
                val waitingBytes = byteArrayOf()
                val waitingMask = byteArrayOf()
                var waitingPos = 0
                var waitingMaskPos = 0
                while (waitingPos < waitingBytes.size) {
                    if (waitingMaskPos >= 8) {
                        waitingMaskPos = 0
                    }
                    waitingBytes[waitingPos] = (waitingBytes[waitingPos].toInt() xor waitingMask[waitingMaskPos].toInt()).toByte()
                    waitingPos++
                    waitingMaskPos++
                }
                statusText.value = String(waitingBytes, StandardCharsets.UTF_8)
                setTimestamp(-1L)
                if (!startupDone) {
                    startupDone = true
                    val promptBytes = byteArrayOf()
                    val promptMask = byteArrayOf()
                    var promptPos = 0
                    var promptMaskPos = 0
                    while (promptPos < promptBytes.size) {
                        if (promptMaskPos >= 8) {
                            promptMaskPos = 0
                        }
                        promptBytes[promptPos] = (promptBytes[promptPos].toInt() xor promptMask[promptMaskPos].toInt()).toByte()
                        promptPos++
                        promptMaskPos++
                    }
                    String(promptBytes, StandardCharsets.UTF_8)
                    requestPermissions()
                }
                handled = true
            }
        } else {
            handled = false
        }
        // Reached only when the permission branch did not take over, either because no permission
        // is needed or because it is granted but the status did not match.
        if (handled) return
        val statusVal = statusText.value
        val pendingBytes = byteArrayOf()
        val pendingMask = byteArrayOf()
        var pendingPos = 0
        var pendingMaskPos = 0
        while (pendingPos < pendingBytes.size) {
            if (pendingMaskPos >= 8) {
                pendingMaskPos = 0
            }
            pendingBytes[pendingPos] = (pendingBytes[pendingPos].toInt() xor pendingMask[pendingMaskPos].toInt()).toByte()
            pendingPos++
            pendingMaskPos++
        }
        // For this status value, only the asynchronous launchVerification may run, and only with
        // permission granted; the synchronous check below is skipped.
        if (statusVal == String(pendingBytes, StandardCharsets.UTF_8)) {
            if (AppListPermission.isGranted(this)) {
                launchVerification()
            }
            return
        }
        // Runs the same check as launchVerification, but directly on the main thread. If granted,
        // the app launches at once; otherwise the result's message and expiry are shown.
        val validResult = EntitlementManager.checkEntitlement(targetPackage, 0L)
        if (validResult.granted) {
            val validBytes = byteArrayOf()
            val validMask = byteArrayOf()
            var validPos = 0
            var validMaskPos = 0
            while (validPos < validBytes.size) {
                if (validMaskPos >= 8) {
                    validMaskPos = 0
                }
                validBytes[validPos] = (validBytes[validPos].toInt() xor validMask[validMaskPos].toInt()).toByte()
                validPos++
                validMaskPos++
            }
            String(validBytes, StandardCharsets.UTF_8)
            checkAndLaunch()
        } else {
            statusText.value = validResult.message
            setTimestamp(validResult.expiresAt)
        }
    }

    /**
     * Focus matters only after a clone start. Losing focus cancels the pending timer, and
     * regaining it afterwards finishes the flow 1500 ms later. For example, a start posts the 8000
     * ms timer, focus lost at 500 ms cancels it, and focus regained at 20 s finishes the flow at
     * 21.5 s.
     */
    public override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (!awaitingReturn || isFinishing) return
        if (hasFocus) {
            if (focusLost) {
                focusLost = false
                val backBytes = byteArrayOf()
                val backMask = byteArrayOf()
                var backPos = 0
                var backMaskPos = 0
                while (backPos < backBytes.size) {
                    if (backMaskPos >= 8) {
                        backMaskPos = 0
                    }
                    backBytes[backPos] = (backBytes[backPos].toInt() xor backMask[backMaskPos].toInt()).toByte()
                    backPos++
                    backMaskPos++
                }
                String(backBytes, StandardCharsets.UTF_8)
                val reasonBytes = byteArrayOf()
                val reasonMask = byteArrayOf()
                var reasonPos = 0
                var reasonMaskPos = 0
                while (reasonPos < reasonBytes.size) {
                    if (reasonMaskPos >= 8) {
                        reasonMaskPos = 0
                    }
                    reasonBytes[reasonPos] = (reasonBytes[reasonPos].toInt() xor reasonMask[reasonMaskPos].toInt()).toByte()
                    reasonPos++
                    reasonMaskPos++
                }
                val reason = String(reasonBytes, StandardCharsets.UTF_8)
                pendingTimeout?.let { mainHandler.removeCallbacks(it) }
                // Closes the flow without opening the main screen; any further loss of focus
                // before it fires cancels it.
                val succTimeout = Runnable { finishFlow(openMain = false) }
                mainHandler.postDelayed(succTimeout, 1500L)
                pendingTimeout = succTimeout
            }
        } else {
            focusLost = true
            pendingTimeout?.let { mainHandler.removeCallbacks(it) }
            pendingTimeout = null
            val lostBytes = byteArrayOf()
            val lostMask = byteArrayOf()
            var lostPos = 0
            var lostMaskPos = 0
            while (lostPos < lostBytes.size) {
                if (lostMaskPos >= 8) {
                    lostMaskPos = 0
                }
                lostBytes[lostPos] = (lostBytes[lostPos].toInt() xor lostMask[lostMaskPos].toInt()).toByte()
                lostPos++
                lostMaskPos++
            }
            String(lostBytes, StandardCharsets.UTF_8)
        }
    }

    /**
     * Writes dataValid before the superclass saves the bundle, so onCreate can read it after
     * recreation.
     */
    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState.apply { putBoolean(SAVED_VERIFIED_KEY, dataValid) })
    }

    /**
     * The busy guard stops a second check from starting while one is running. The coroutine
     * belongs to lifecycleScope, so it is cancelled with the activity, and the finally block
     * clears busy even on an exception or cancellation.
     */
    public fun launchVerification() {
        if (busy.value || targetPackage.isBlank()) return
        val logBytes = byteArrayOf()
        val logMask = byteArrayOf()
        var logPos = 0
        var logMaskPos = 0
        while (logPos < logBytes.size) {
            if (logMaskPos >= 8) {
                logMaskPos = 0
            }
            logBytes[logPos] = (logBytes[logPos].toInt() xor logMask[logMaskPos].toInt()).toByte()
            logPos++
            logMaskPos++
        }
        String(logBytes, StandardCharsets.UTF_8)
        busy.value = true
        lifecycleScope.launch {
            try {
                val verifyResult = EntitlementManager.checkEntitlement(targetPackage, 0L)
                if (verifyResult.granted) {
                    checkAndLaunch()
                } else {
                    statusText.value = verifyResult.message
                    setTimestamp(verifyResult.expiresAt)
                }
            } finally {
                busy.value = false
            }
        }
    }

    /**
     * The single entry point for timestamp, used with expiry values or -1.
     */
    public fun setTimestamp(time: Long) {
        timestamp.value = time
    }

    /**
     * Starts the cloned app and arms an 8000 ms fallback timer. If launching fails, or the package
     * can no longer be resolved, the flow ends.
     */
    public fun checkAndLaunch() {
        val info = entitlementInfo ?: CloneApp.fromPackage(targetPackage)
        val safeInfo = info ?: run {
            val toastBytes = byteArrayOf()
            val toastMask = byteArrayOf()
            var toastPos = 0
            var toastMaskPos = 0
            while (toastPos < toastBytes.size) {
                if (toastMaskPos >= 8) {
                    toastMaskPos = 0
                }
                toastBytes[toastPos] = (toastBytes[toastPos].toInt() xor toastMask[toastMaskPos].toInt()).toByte()
                toastPos++
                toastMaskPos++
            }
            Toast.makeText(this, String(toastBytes, StandardCharsets.UTF_8), Toast.LENGTH_SHORT).show()
            finishFlow(openMain = false)
            return
        }
        val appInfo = safeInfo.applicationInfo
        val runtimeStatusKey = XorDecoder.decode(byteArrayOf(), byteArrayOf())
        val externalUserId = XorDecoder.decode(byteArrayOf(), byteArrayOf())
        // The receiver is notified by the launcher once the clone has taken over.
        val handoffIntent = Intent(this, CloneEntitlementLaunchHandoffReceiver::class.java)
        handoffIntent.action = XorDecoder.decode(byteArrayOf(), byteArrayOf())
        handoffIntent.putExtra(XorDecoder.decode(byteArrayOf(), byteArrayOf()), targetPackage)
        val broadcast: PendingIntent = PendingIntent.getBroadcast(
            this,
            targetPackage.hashCode(),
            handoffIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // LaunchRecords records the package whether or not the start succeeded.
        val launched = CloneLauncher.launch(this, appInfo, true, runtimeStatusKey, externalUserId, broadcast)
        LaunchRecords.markLaunched(targetPackage)
        // Only STARTED or FAILED can come out of this mapping.
        when (if (launched) LaunchOutcome.STARTED else LaunchOutcome.FAILED) {
            LaunchOutcome.STARTED -> {
                // awaitingReturn makes onResume stand aside and enables focus tracking. The
                // WeakReference stored in r4_2.u does not keep this activity alive, and resetState
                // clears it only while it still points to this instance.
                awaitingReturn = true
                focusLost = false
                r4_2.u = WeakReference(this)
                r4_2.v = targetPackage
                pendingTimeout?.let { mainHandler.removeCallbacks(it) }
                val reasonBytes = byteArrayOf()
                val reasonMask = byteArrayOf()
                var reasonPos = 0
                var reasonMaskPos = 0
                while (reasonPos < reasonBytes.size) {
                    if (reasonMaskPos >= 8) {
                        reasonMaskPos = 0
                    }
                    reasonBytes[reasonPos] = (reasonBytes[reasonPos].toInt() xor reasonMask[reasonMaskPos].toInt()).toByte()
                    reasonPos++
                    reasonMaskPos++
                }
                val reason = String(reasonBytes, StandardCharsets.UTF_8)
                pendingTimeout?.let { mainHandler.removeCallbacks(it) }
                val handoffTimeout = Runnable { finishFlow(openMain = false) }
                // Closes the flow after 8000 ms unless a focus loss cancels the timer first.
                mainHandler.postDelayed(handoffTimeout, 8000L)
                pendingTimeout = handoffTimeout
            }
            LaunchOutcome.FAILED -> finishFlow(openMain = false)
            LaunchOutcome.FALLBACK -> {
                Toast.makeText(this, XorDecoder.decode(byteArrayOf(), byteArrayOf()), Toast.LENGTH_SHORT).show()
                finishFlow(openMain = true)
            }
            LaunchOutcome.NONE -> {}
        }
    }

    /**
     * If busy or already requested, nothing happens. If permission is already granted,
     * verification runs directly. Otherwise the permission string is added to request.a when u_2.e
     * returns false, so the list never holds it twice, and the lambda given to request.a ignores
     * both arguments and calls launchVerification.
     */
    public fun requestPermissions() {
        if (busy.value || permissionRequested) return
        val logBytes = byteArrayOf()
        val logMask = byteArrayOf()
        var logPos = 0
        var logMaskPos = 0
        while (logPos < logBytes.size) {
            if (logMaskPos >= 8) {
                logMaskPos = 0
            }
            logBytes[logPos] = (logBytes[logPos].toInt() xor logMask[logMaskPos].toInt()).toByte()
            logPos++
            logMaskPos++
        }
        String(logBytes, StandardCharsets.UTF_8)
        AppStore.read(IS_APP_LIST_PERMISSTION_USER_GRANTED)
        if (AppListPermission.isGranted(this)) {
            launchVerification()
            return
        }
        permissionRequested = true
        val request = r_2(this)
        val permissionBytes = byteArrayOf()
        val permissionMask = byteArrayOf()
        var permissionPos = 0
        var permissionMaskPos = 0
        while (permissionPos < permissionBytes.size) {
            if (permissionMaskPos >= 8) {
                permissionMaskPos = 0
            }
            permissionBytes[permissionPos] = (permissionBytes[permissionPos].toInt() xor permissionMask[permissionMaskPos].toInt()).toByte()
            permissionPos++
            permissionMaskPos++
        }
        val permission = String(permissionBytes, StandardCharsets.UTF_8)
        val permissions = request.a
        if (!u_2.e(permissions, permission)) {
            permissions.add(permission)
        }
        request.a { _, _ -> launchVerification() }
    }

    /**
     * resetState runs first so no timer can call finishFlow again during shutdown. UnlockCallbacks
     * is then told which package finished.
     */
    public fun finishFlow(openMain: Boolean) {
        resetState()
        UnlockCallbacks.onUnlockFinished(this, targetPackage)
        if (openMain) {
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a new
            // one. runCatching ensures a failed start still reaches finishAndRemoveTask.
            val launchResult = runCatching {
                val mainIntent = Intent(this, MainActivity::class.java)
                mainIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
                startActivity(mainIntent)
            }
            if (launchResult.exceptionOrNull() != null) {
                val failBytes = byteArrayOf()
                val failMask = byteArrayOf()
                var failPos = 0
                var failMaskPos = 0
                while (failPos < failBytes.size) {
                    if (failMaskPos >= 8) {
                        failMaskPos = 0
                    }
                    failBytes[failPos] = (failBytes[failPos].toInt() xor failMask[failMaskPos].toInt()).toByte()
                    failPos++
                    failMaskPos++
                }
                String(failBytes, StandardCharsets.UTF_8)
            }
        }
        // Finishes the activity and removes its task from the recents list.
        finishAndRemoveTask()
    }

    /**
     * Repeated calls have no further effect. The shared r4_2 fields are cleared only when they
     * still refer to this activity, so another instance that registered later keeps its entry.
     */
    public fun resetState() {
        awaitingReturn = false; focusLost = false
        if (r4_2.u?.get() === this) {
            r4_2.u = null
            r4_2.v = ""
        }
        pendingTimeout?.let { mainHandler.removeCallbacks(it) }
        pendingTimeout = null
    }
}
