/*
 * Exercises the no-install clone path. Before each test a clone list is written as JSON, then the
 * splash activity is opened with a clone id and the tests check where it goes. A known id with an
 * APK leads to StubActivity and keeps the clone's runtime directory. A missing APK or a start that
 * never arrives finishes the splash, and its destroy deletes the runtime directory. An unknown or
 * absent id finishes it at once. The last tests cover an unreadable or missing list and the hosted
 * services, stub activity and provider.
 */
package com.peldelia.clone

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.ImageView
import codec.XorDecoder
import com.google.gson.Gson
import com.peldelia.virtux.noinstall.CloneInfo
import com.peldelia.virtux.noinstall.stub.StubActivity
import com.peldelia.virtux.noinstall.stub.StubContentProvider
import com.peldelia.virtux.noinstall.stub.StubService
import com.peldelia.virtux.platform.DaemonSandboxService
import com.peldelia.virtux.platform.SandboxService
import ef.CloneEngine
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import runtime.CloneRegistry
import runtime.RuntimeFiles
import sandbox.SandboxBinder

/** Opening a no-install clone, its host placeholders and the sandbox services. */
@RunWith(RobolectricTestRunner::class)
class NoInstallCloneTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Extra key under which the splash and the stub activity carry the clone id; StartAppTest
     * derives it the same way.
     */
    private val key = XorDecoder.decode(byteArrayOf(), byteArrayOf())

    @Before
    fun writeCloneList() {
        // Only s1 gets a file that exists, 2048 zero bytes, plus an icon; s2 points at a path that
        // is never written.
        val apk = File(app.cacheDir, "mail.apk").apply { writeBytes(ByteArray(2048)) }
        val icon = File(app.cacheDir, "mail.png")
        // An 8 by 8 PNG, so the splash has an icon to show for Mail.
        icon.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val clones = listOf(
            CloneInfo("s1", "com.example.mail", apk.path, 1, "1.0", "Mail", 0, icon.path),
            CloneInfo("s2", "com.example.maps", File(app.cacheDir, "gone.apk").path, 1, "1.0", "Maps", 0),
        )
        File(app.filesDir, CloneRegistry.LIST_FILE).writeText(Gson().toJson(clones))
    }

    /**
     * setup() runs create, start and resume, so whatever the splash does on creation has already
     * happened when the test reads it.
     */
    private fun splash(id: String?) = Robolectric.buildActivity(
        NoInstallSplashActivity::class.java,
        Intent(app, NoInstallSplashActivity::class.java).putExtra(key, id),
    ).setup()

    @Test
    fun cloneStartsInStubActivityAndKeepsItsRuntime() {
        val controller = splash("s1")
        val splash = controller.get()
        // The splash shows no text; Mail appears only as the icon's content description, which the
        // next lines find.
        assertTrue(splash.screenTexts().isEmpty())
        val icons = ArrayList<View>()
        splash.window.decorView.findViewsWithText(icons, "Mail", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        assertTrue(icons.single() is ImageView)

        val stub = shadowOf(splash).nextStartedActivity
        assertEquals(StubActivity::class.java.name, stub.component?.className)
        assertEquals("s1", stub.getStringExtra(key))
        // After the stub activity is created and posted work runs, the splash is finishing with
        // cleanup skipped, so destroying it leaves base.apk in s1's runtime directory.
        Robolectric.buildActivity(StubActivity::class.java, stub).create()
        idleMain()
        assertTrue(splash.isFinishing)
        assertTrue(splash.cleanupSkipped)
        controller.destroy()
        assertTrue(File(RuntimeFiles.dir(app, "s1"), "base.apk").isFile)
    }

    @Test
    fun missingApkOrLateStartEndsTheSplashAndCleansUp() {
        // The runtime directory is created first, so the test can see the failed start remove it.
        RuntimeFiles.dir(app, "s2").mkdirs()
        val missing = splash("s2")
        assertTrue(missing.get().isFinishing)
        assertNull(shadowOf(missing.get()).nextStartedActivity)
        missing.destroy()
        assertFalse(RuntimeFiles.dir(app, "s2").exists())

        val late = splash("s1")
        assertNotNull(shadowOf(late.get()).nextStartedActivity)
        // Nothing creates the stub here. After six seconds of looper time the splash finishes, and
        // its destroy removes s1's runtime directory.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertTrue(late.get().isFinishing)
        late.destroy()
        assertFalse(RuntimeFiles.dir(app, "s1").exists())
    }

    @Test
    fun unknownOrMissingIdEndsTheSplashAtOnce() {
        // A null id is put as a null extra, so the splash sees the key with no value.
        for (id in listOf("nope", null)) {
            val splash = splash(id).get()
            assertTrue(splash.isFinishing)
            assertNull(splash.pendingSandboxId)
        }
    }

    @Test
    fun unreadableCloneListIsEmpty() {
        // Malformed JSON and a missing file both give an empty list rather than an exception.
        File(app.filesDir, CloneRegistry.LIST_FILE).writeText("{not json")
        assertTrue(CloneRegistry.clones().isEmpty())
        File(app.filesDir, CloneRegistry.LIST_FILE).delete()
        assertTrue(CloneRegistry.clones().isEmpty())
    }

    @Test
    fun sandboxServicesAndPlaceholdersAreHosted() {
        // isReady is read only after the main looper has drained.
        idleMain()
        assertTrue(CloneEngine.isReady)
        // Only SandboxService returns a binder; the daemon and stub services return null from
        // onBind.
        assertTrue(Robolectric.buildService(SandboxService::class.java).create().get().onBind(Intent()) is SandboxBinder)
        assertNull(Robolectric.buildService(DaemonSandboxService::class.java).create().get().onBind(Intent()))
        assertNull(Robolectric.buildService(StubService::class.java).create().get().onBind(Intent()))
        val pm = app.packageManager
        assertNotNull(pm.getActivityInfo(ComponentName(app, StubActivity::class.java), 0))
        assertNotNull(pm.getServiceInfo(ComponentName(app, StubService::class.java), 0))
        // The provider is looked up by authority through the package manager, so the manifest must
        // declare it under exactly that authority.
        val provider = pm.resolveContentProvider("com.peldelia.clone.stub", 0)
        assertEquals(StubContentProvider::class.java.name, provider?.name)
    }
}
