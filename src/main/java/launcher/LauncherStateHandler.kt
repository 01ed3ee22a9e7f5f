package launcher

import android.util.Log

fun interface LauncherStateHandler {
    fun onLauncherStopped(state: LauncherState)

    companion object {
        var logLevel = Log.INFO
    }
}
