/*
 * Infers the app-list permission from whether the package list shows any package besides this app.
 */
package we

import android.content.Context

object AppListPermission {
    /** Whether the app may list the installed apps: it sees apps other than itself. */
    fun isGranted(context: Context): Boolean =
        context.packageManager.getInstalledPackages(0).any { it.packageName != context.packageName }
}
