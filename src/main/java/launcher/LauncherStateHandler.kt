/*
 * A single-method callback for when a clone's launcher stops; it can be written as a lambda.
 */
package launcher

fun interface LauncherStateHandler {
    fun onLauncherStopped(state: LauncherState)
}
