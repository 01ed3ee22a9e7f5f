package launcher

/** A launched clone's launcher package and whether it has stopped. */
data class LauncherState(val launcherPackage: String, var stopped: Boolean = false)
