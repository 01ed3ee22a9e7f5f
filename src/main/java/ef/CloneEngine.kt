/*
 * Starts the daemon sandbox service, then binds the sandbox service with BIND_AUTO_CREATE. isReady
 * follows that binding: it is true once connected and false after a disconnect. It is volatile so
 * a read on any thread sees the latest write from the callbacks.
 */
package ef

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.peldelia.virtux.platform.DaemonSandboxService
import com.peldelia.virtux.platform.SandboxService

/** The sandbox engine's host side: runs the daemon service and keeps the sandbox service bound. */
object CloneEngine {
    @Volatile
    var isReady = false
        private set

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            isReady = true
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            isReady = false
        }
    }

    fun start(context: Context) {
        context.startService(Intent(context, DaemonSandboxService::class.java))
        context.bindService(Intent(context, SandboxService::class.java), connection, Context.BIND_AUTO_CREATE)
    }
}
