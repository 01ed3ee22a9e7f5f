package loginui

/** How the login screen was configured to launch. */
data class LaunchConfig(val mode: Int, val flags: Int)
