/*
 * Shows a splash with the clone's icon while a sandboxed app is cold-started without installation,
 * and removes its runtime files if the splash is destroyed. onCreate reads a sandbox id from the
 * launch intent, finds the matching clone in CloneRegistry, and finishes early when the id is
 * missing or unknown. It then draws SplashScreen, records a trace holding the cold-start budget,
 * and runs coldStartNoInstall in lifecycleScope, finishing if that reports failure. onDestroy
 * cleans up only when pendingSandboxId was set and cleanupSkipped is still false.
 */
package com.peldelia.clone

import android.os.Bundle
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import codec.XorDecoder
import com.peldelia.virtux.noinstall.CloneInfo
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.launch
import runtime.CloneRegistry
import runtime.RuntimeFiles
import trace.DebugTrace

class NoInstallSplashActivity : BaseActivity() {
    /**
     * Set inside the coroutine just before the cold start; it stays null if onCreate returned
     * early, so onDestroy then cleans nothing.
     */
    var pendingSandboxId: String? = null
    /**
     * When true, onDestroy leaves the sandbox's runtime files in place; nothing in this class sets
     * it to true.
     */
    var cleanupSkipped = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val launchIntent = intent
        // The extra key is rebuilt by XOR-ing each byte with the mask byte at its position modulo
        // 8, so byte 9 uses mask byte 1.
        val keyBytes = byteArrayOf()
        val keyMask = byteArrayOf()
        var keyIndex = 0
        var keyMaskIndex = 0
        while (keyIndex < keyBytes.size) {
            if (keyMaskIndex >= 8) {
                keyMaskIndex = 0
            }
            keyBytes[keyIndex] = (keyBytes[keyIndex].toInt() xor keyMask[keyMaskIndex].toInt()).toByte()
            keyIndex++
            keyMaskIndex++
        }
        // getStringExtra gives null for an absent extra; null and empty are both treated as a
        // missing id below.
        val sandboxId = launchIntent.getStringExtra(String(keyBytes, StandardCharsets.UTF_8))
        if (sandboxId.isNullOrEmpty()) {
            val logBytes = byteArrayOf()
            val logMask = byteArrayOf()
            var logIndex = 0
            var logMaskIndex = 0
            while (logIndex < logBytes.size) {
                if (logMaskIndex >= 8) {
                    logMaskIndex = 0
                }
                logBytes[logIndex] = (logBytes[logIndex].toInt() xor logMask[logMaskIndex].toInt()).toByte()
                logIndex++
                logMaskIndex++
            }
            String(logBytes, StandardCharsets.UTF_8)
            finish()
            return
        }
        // Only the first clone with the same sandbox id is used; an id not in the registry shows a
        // short toast and finishes.
        val app = CloneRegistry.clones().firstOrNull { it.sandboxId == sandboxId }
        if (app == null) {
            val logBytes = byteArrayOf()
            val logMask = byteArrayOf()
            var logIndex = 0
            var logMaskIndex = 0
            while (logIndex < logBytes.size) {
                if (logMaskIndex >= 8) {
                    logMaskIndex = 0
                }
                logBytes[logIndex] = (logBytes[logIndex].toInt() xor logMask[logMaskIndex].toInt()).toByte()
                logIndex++
                logMaskIndex++
            }
            String(logBytes, StandardCharsets.UTF_8)
            val toastBytes = byteArrayOf()
            val toastMask = byteArrayOf()
            var toastIndex = 0
            var toastMaskIndex = 0
            while (toastIndex < toastBytes.size) {
                if (toastMaskIndex >= 8) {
                    toastMaskIndex = 0
                }
                toastBytes[toastIndex] = (toastBytes[toastIndex].toInt() xor toastMask[toastMaskIndex].toInt()).toByte()
                toastIndex++
                toastMaskIndex++
            }
            Toast.makeText(this, String(toastBytes, StandardCharsets.UTF_8), Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // The splash content is set before the cold start begins, so it is on screen while the
        // coroutine runs.
        enableEdgeToEdge()
        setContent {
            AppContent {
                SplashScreen(app = app)
            }
        }

        // elapsedRealtime is monotonic, so this mark is unaffected by wall-clock changes; it is
        // passed to coldStartNoInstall as splashTaskStartMs.
        val splashTaskStartMs = SystemClock.elapsedRealtime()
        val traceOwner = XorDecoder.decode(byteArrayOf(), byteArrayOf())
        // The budget depends on the app's cold-start profile, and the same value is both recorded
        // in the trace and passed as startTimeoutMs.
        val startTimeoutMs = DebugTrace.coldStartBudgetMs(DebugTrace.coldStartProfile(app))
        DebugTrace.record(
            XorDecoder.decode(byteArrayOf(), byteArrayOf()),
            DebugTrace.sandboxFields(this, app) +
                mapOf(XorDecoder.decode(byteArrayOf(), byteArrayOf()) to startTimeoutMs),
            traceOwner,
            "",
        )

        // lifecycleScope cancels this coroutine when the activity is destroyed, so an unfinished
        // start stops with the splash.
        lifecycleScope.launch {
            pendingSandboxId = app.sandboxId
            val started = coldStartNoInstall(
                context = this@NoInstallSplashActivity,
                app = app,
                startTimeoutMs = startTimeoutMs,
                splashTaskStartMs = splashTaskStartMs,
            )
            // A failed start finishes the splash, which leads to onDestroy and, unless
            // cleanupSkipped was set, removal of the sandbox's runtime files.
            if (!started) {
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Copied into a local so the null check and the cleanup call see the same value.
        val sandboxId = pendingSandboxId
        if (!cleanupSkipped && sandboxId != null) {
            val logBytes = byteArrayOf()
            val logMask = byteArrayOf()
            var logIndex = 0
            var logMaskIndex = 0
            while (logIndex < logBytes.size) {
                if (logMaskIndex >= 8) {
                    logMaskIndex = 0
                }
                logBytes[logIndex] = (logBytes[logIndex].toInt() xor logMask[logMaskIndex].toInt()).toByte()
                logIndex++
                logMaskIndex++
            }
            String(logBytes, StandardCharsets.UTF_8)
            RuntimeFiles.cleanup(this, sandboxId)
        }
    }

    companion object {
        init {
            val encoded = byteArrayOf()
            val mask = byteArrayOf()
            var index = 0
            var maskIndex = 0
            while (index < encoded.size) {
                if (maskIndex >= 8) {
                    maskIndex = 0
                }
                encoded[index] = (encoded[index].toInt() xor mask[maskIndex].toInt()).toByte()
                index++
                maskIndex++
            }
            String(encoded, StandardCharsets.UTF_8)
        }
    }
}

/**
 * Centers the clone icon at 96dp; with no icon, a surfaceVariant square of the same size keeps the
 * layout unchanged.
 */
@Composable
private fun SplashScreen(app: CloneInfo) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center
    ) {
        // The elvis branch is reached only when icon is null, because let returns the Unit from
        // Image, which is never null.
        app.icon?.let { bitmap ->
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = app.appName,
                modifier = Modifier.size(96.dp)
            )
        } ?: Box(
            modifier = Modifier
                .size(96.dp)
                .background(MaterialTheme.colorScheme.surfaceVariant)
        )
    }
}
