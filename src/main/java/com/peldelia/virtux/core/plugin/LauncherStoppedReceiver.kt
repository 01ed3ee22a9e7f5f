/*
 * Listens for a broadcast and, when its action matches a decoded value and a string extra equals
 * the watched launcher's package, marks the shared LauncherState as stopped and passes it to the
 * handler.
 */
package com.peldelia.virtux.core.plugin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import codec.XorDecoder
import launcher.LauncherState
import launcher.LauncherStateHandler

class LauncherStoppedReceiver(
    val state: LauncherState,
    val callback: LauncherStateHandler
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null || intent.action != XorDecoder.decode(byteArrayOf(), byteArrayOf())) return
        val name = intent.getStringExtra(XorDecoder.decode(byteArrayOf(), byteArrayOf()))
        if (name != state.launcherPackage) return
        // The flag is set before the callback so the handler already sees stopped as true.
        state.stopped = true
        XorDecoder.decode(byteArrayOf(), byteArrayOf())
        callback.onLauncherStopped(state)
    }
}
