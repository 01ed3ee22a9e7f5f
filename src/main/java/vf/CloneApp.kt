/*
 * Wraps a sandbox app's ApplicationInfo; fromPackage scans installed apps with their meta-data and
 * wraps the first sandboxed one whose target-package meta-data equals the requested package.
 */
package vf

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.peldelia.clone.CloneApplication
import com.peldelia.virtux.SandboxRegistry
import meta.MetaKeys

/** An installed sandbox app. */
class CloneApp(val applicationInfo: ApplicationInfo) {
    companion object {
        /** The installed sandbox app whose meta-data names [pkg] as its target, or null. */
        fun fromPackage(pkg: String): CloneApp? = CloneApplication.context.packageManager
            .getInstalledApplications(PackageManager.GET_META_DATA)
            .firstOrNull { SandboxRegistry.isSandboxed(it) && it.metaData.getString(MetaKeys.TARGET_PACKAGE_KEY) == pkg }
            ?.let { CloneApp(it) }
    }
}
