/*
 * Checks engine pieces that need no running clone. The Gson type tokens generated for CloneManager
 * and the health-check screen read back typed lists and maps. The manifest beans survive a JSON
 * round trip and print in fixed formats. LauncherStoppedReceiver reacts only to a broadcast naming
 * its own launcher. ProxyReceiver loads a receiver class by name and forwards to it, logging when
 * the class is missing.
 */
package com.peldelia.virtux

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import codec.XorDecoder
import com.google.gson.Gson
import com.peldelia.clone.ui.`AppHealthCheckScreenKt$loadReinforcementCache$type$1`
import com.peldelia.clone.ui.`AppHealthCheckScreenKt$loadVendorDetailCache$type$1`
import com.peldelia.virtux.core.bean.SimpleActivityInfo
import com.peldelia.virtux.core.bean.SimpleManifestDesc
import com.peldelia.virtux.core.bean.SimpleProviderInfo
import com.peldelia.virtux.core.bean.SimpleReceiverInfo
import com.peldelia.virtux.core.bean.SimpleServiceInfo
import com.peldelia.virtux.core.bean.UpgradeableSandboxInfo
import com.peldelia.virtux.core.plugin.LauncherStoppedReceiver
import com.peldelia.virtux.noinstall.CloneInfo
import com.peldelia.virtux.noinstall.`CloneManager$getAllViaIpc$type$1`
import com.peldelia.virtux.noinstall.`CloneManager$getRunningViaIpc$type$1`
import com.peldelia.virtux.noinstall.ProxyReceiver
import com.peldelia.virtux.noinstall.RunningCloneInfo
import launcher.LauncherState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import vendor.VendorDetailItem

/** Type tokens, manifest beans, the launcher-stopped and proxy receivers. */
@RunWith(RobolectricTestRunner::class)
class EnginePartsTest {
    /**
     * Records each received action in a companion list, because ProxyReceiver creates its own
     * instance from the class name and the test cannot reach that instance.
     */
    class Recorder : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            received += intent.action
        }

        companion object {
            val received = ArrayList<String?>()
        }
    }

    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Action and extra key of the launcher-stopped broadcast, derived the same way as in
     * UnlockFlowTest.
     */
    private val hidden = XorDecoder.decode(byteArrayOf(), byteArrayOf())

    @Test
    fun typeTokensReadTypedListsAndMaps() {
        val clone = CloneInfo("s1", "com.example.mail", "/apk", 3, null, "Mail", 7)
        // The anonymous TypeToken subclasses carry the full generic type, List<CloneInfo> here,
        // which a plain class literal would lose to erasure.
        val all: List<CloneInfo> = Gson().fromJson(Gson().toJson(listOf(clone)), `CloneManager$getAllViaIpc$type$1`().type)
        assertEquals(listOf(clone), all)
        val running: List<RunningCloneInfo> = Gson().fromJson(
            Gson().toJson(listOf(RunningCloneInfo(clone, 2))), `CloneManager$getRunningViaIpc$type$1`().type)
        assertEquals(2, running.single().processCount)
        val vendors: Map<String, List<VendorDetailItem>> = Gson().fromJson(
            """{"acme":[{"name":"shell","detail":"v2"}]}""", `AppHealthCheckScreenKt$loadVendorDetailCache$type$1`().type)
        assertEquals(VendorDetailItem("shell", "v2"), vendors.getValue("acme").single())
        // Inside Map<String, Any>, Gson reads the JSON true back as Boolean true.
        val reinforcement: Map<String, Any> = Gson().fromJson("""{"com.example.mail":true}""", `AppHealthCheckScreenKt$loadReinforcementCache$type$1`().type)
        assertEquals(true, reinforcement["com.example.mail"])
    }

    @Test
    fun manifestDescriptionsRoundTripAndPrint() {
        val desc = SimpleManifestDesc(
            listOf(SimpleActivityInfo("a.Main", null, "a")),
            listOf(SimpleServiceInfo("a.Sync", ":sync")),
            listOf(SimpleReceiverInfo("a.Boot", null, listOf("BOOT"))),
            listOf(SimpleProviderInfo("a.Files", "a.files", null)),
        )
        // The output of desc.toJson parses back with Gson into an equal object, so the two formats
        // must stay in step.
        assertEquals(desc, Gson().fromJson(desc.toJson(), SimpleManifestDesc::class.java))
        assertEquals("a.Sync:sync[x])", SimpleServiceInfo("a.Sync", ":sync", listOf("x")).toString())
        val sandbox = PackageInfo().apply { packageName = "sandbox" }
        val target = PackageInfo().apply { packageName = "target" }
        assertEquals("$sandbox$target)", UpgradeableSandboxInfo(sandbox, target).toString())
    }

    @Test
    fun launcherStoppedReceiverAnswersOnlyItsOwnLauncher() {
        val stopped = ArrayList<LauncherState>()
        val state = LauncherState("com.peldelia.sandbox1")
        val receiver = LauncherStoppedReceiver(state) { stopped += it }
        // A null intent and a broadcast for another package both leave the state running.
        receiver.onReceive(context, null)
        receiver.onReceive(context, Intent(hidden).putExtra(hidden, "com.peldelia.other"))
        assertFalse(state.stopped)
        // Only the matching package marks the state stopped and passes it to the callback, exactly
        // once.
        receiver.onReceive(context, Intent(hidden).putExtra(hidden, "com.peldelia.sandbox1"))
        assertTrue(state.stopped)
        assertEquals(listOf(state), stopped)
    }

    @Test
    fun proxyReceiverForwardsToTheLoadedReceiver() {
        Recorder.received.clear()
        // A loadable class receives the intent. A missing class is not fatal: nothing is received,
        // and a single ClassNotFoundException is logged under ProxyReceiver.
        ProxyReceiver(javaClass.classLoader!!, Recorder::class.java.name).onReceive(context, Intent("PING"))
        ProxyReceiver(javaClass.classLoader!!, "com.example.Missing").onReceive(context, Intent("LOST"))
        assertEquals(listOf("PING"), Recorder.received)
        assertTrue(ShadowLog.getLogsForTag("ProxyReceiver").single().throwable is ClassNotFoundException)
    }
}
