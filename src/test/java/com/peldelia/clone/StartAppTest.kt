/*
 * Starts the app as a launcher would, from the single activity resolving MAIN/LAUNCHER in its own
 * package. Over a freshly written clone list, it checks that the screen shows the app label and
 * then both clone labels. It then checks that tapping a label opens the no-install splash with
 * that clone's id.
 */
package com.peldelia.clone

import android.app.Activity
import android.content.Intent
import com.google.gson.Gson
import com.peldelia.virtux.noinstall.CloneInfo
import codec.XorDecoder
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import runtime.CloneRegistry

/** Starts the app as a launcher would and prints what its screen shows (the README's start command). */
@RunWith(RobolectricTestRunner::class)
class StartAppTest {
    @Test
    fun launcherScreenListsTheNoInstallClones() {
        val app = RuntimeEnvironment.getApplication()
        // Neither APK path exists, yet both clones are listed.
        val clones = listOf(
            CloneInfo("s1", "com.example.mail", "/none/mail.apk", 1, "1.0", "Mail", 0),
            CloneInfo("s2", "com.example.maps", "/none/maps.apk", 1, "1.0", "Maps", 0),
        )
        File(app.filesDir, CloneRegistry.LIST_FILE).writeText(Gson().toJson(clones))
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() fails when the manifest has zero or several launcher activities, so the test
        // pins exactly one entry point.
        val launcher = app.packageManager.queryIntentActivities(main, 0).single().activityInfo
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(launcher.name) as Class<Activity>, main).setup().get()
        println("Launcher screen: " + screen.screenTexts())
        // 'Clone' comes first, then the labels in the order they were written to the list.
        assertEquals(listOf("Clone", "Mail", "Maps"), screen.screenTexts())

        screen.tap("Mail")
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(NoInstallSplashActivity::class.java.name, started.component?.className)
        // The id travels under the same XorDecoder-derived key that NoInstallCloneTest uses.
        assertEquals("s1", started.getStringExtra(XorDecoder.decode(byteArrayOf(), byteArrayOf())))
    }
}
