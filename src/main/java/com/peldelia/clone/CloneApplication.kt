/*
 * Runs at process start: it publishes the application context, installs the ad intent guard and
 * starts the sandbox engine, in that order.
 */
package com.peldelia.clone

import android.app.Application
import android.content.Context
import com.peldelia.clone.adguard.AdExternalIntentGuard
import ef.CloneEngine

class CloneApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Set before the other start-up calls, so anything they reach that reads context finds it
        // already set.
        context = this
        AdExternalIntentGuard.install(this)
        CloneEngine.start(this)
    }

    companion object {
        /** The application context, for the objects whose called members take none. */
        lateinit var context: Context
            private set
    }
}
