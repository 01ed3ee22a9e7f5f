package tf

import debug.DebugFlags

object LogConfig {
    val enabled: Boolean
        get() = DebugFlags.ENABLED
}
