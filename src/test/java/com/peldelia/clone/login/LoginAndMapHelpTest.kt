/*
 * Opens the login screen with three pending callbacks and a wrapped original intent, checks its
 * texts, and taps continue. The callbacks must run in the order action, consumer, biConsumer and
 * then be cleared. The original intent must start and the screen must finish with fixed open and
 * close transitions. Without an original intent, continue only finishes. The map help test
 * compares the help screen's texts with the title and the step strings.
 */
package com.peldelia.clone.login

import android.app.Activity
import android.content.Intent
import com.peldelia.clone.MainActivity
import com.peldelia.clone.R
import com.peldelia.clone.map.MapPickHelpActivity
import com.peldelia.clone.screenTexts
import com.peldelia.clone.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The login screen and the map point-picking help screen. */
@RunWith(RobolectricTestRunner::class)
class LoginAndMapHelpTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun loginRunsItsCallbacksStartsTheOriginalIntentAndFinishes() {
        val calls = ArrayList<String>()
        // The callbacks are static fields. Each one appends to calls so their order shows, and all
        // must be null afterwards so that a later login cannot run them again.
        LoginActivity.pendingAction = { calls += "action" }
        LoginActivity.pendingConsumer = { it: Any? -> calls += "consumer" }
        LoginActivity.pendingBiConsumer = { _: Any?, _: Any? -> calls += "biConsumer" }
        val original = Intent(app, MainActivity::class.java)
        // The original intent travels inside the login intent under intentExtraKey.
        val login = Robolectric.buildActivity(
            LoginActivity::class.java,
            Intent(app, LoginActivity::class.java).putExtra(LoginActivity.intentExtraKey, original),
        ).setup().get()
        // Exactly three visible texts in layout order: title, text, continue.
        assertEquals(listOf(R.string.login_title, R.string.login_text, R.string.login_continue).map(app::getString), login.screenTexts())

        login.tap(app.getString(R.string.login_continue))
        assertEquals(listOf("action", "consumer", "biConsumer"), calls)
        assertNull(LoginActivity.pendingAction)
        assertNull(LoginActivity.pendingConsumer)
        assertNull(LoginActivity.pendingBiConsumer)
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        assertTrue(login.isFinishing)
        // Both the open and the close transition overrides must exist; the test pins their exact
        // enter and exit animation values.
        val open = shadowOf(login).getOverriddenActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN)!!
        val close = shadowOf(login).getOverriddenActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE)!!
        assertEquals(listOf(2130772026, 2130772025, 2130772024, 2130772027), listOf(open.enterAnim, open.exitAnim, close.enterAnim, close.exitAnim))
    }

    @Test
    fun loginWithoutOriginalIntentOnlyFinishes() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.tap(app.getString(R.string.login_continue))
        assertNull(shadowOf(login).nextStartedActivity)
        assertTrue(login.isFinishing)
    }

    @Test
    fun mapPickHelpShowsHowToPickAPoint() {
        val help = Robolectric.buildActivity(MapPickHelpActivity::class.java).setup().get()
        // The expected lines are the title followed by every entry of the step array, in order.
        val lines = listOf(app.getString(R.string.map_pick_title)) + app.resources.getStringArray(R.array.map_pick_steps)
        assertEquals(lines, help.screenTexts())
    }
}
