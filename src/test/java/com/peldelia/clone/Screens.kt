/*
 * Drives an activity through its view tree after draining the main looper. screenTexts collects
 * the texts of visible TextViews in depth-first order. tap clicks the first TextView whose text
 * matches, buttons included, then idles again so posted work runs.
 */
package com.peldelia.clone

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** The texts a screen shows, in order. */
fun Activity.screenTexts(): List<String> {
    idleMain()
    val texts = ArrayList<String>()
    fun walk(view: View) {
        if (view is TextView && view.visibility == View.VISIBLE) texts += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(window.decorView)
    return texts
}

/** Taps the shown view whose text is [text]. */
fun Activity.tap(text: String) {
    idleMain()
    fun find(view: View): View? = when {
        view is TextView && view.text.toString() == text -> view
        // Unlike screenTexts, find ignores visibility, so a hidden view with the same text can be
        // the one tapped.
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
    // The failure message lists the current screen texts, so a missing label shows what was there
    // instead.
    checkNotNull(find(window.decorView)) { "no '$text' on screen: ${screenTexts()}" }.performClick()
    idleMain()
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()
