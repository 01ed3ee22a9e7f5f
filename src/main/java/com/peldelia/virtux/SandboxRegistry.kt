/*
 * Classifies installed apps by their meta-data. Missing meta-data, a missing entry or an empty
 * value all mean the app is not sandboxed.
 */
package com.peldelia.virtux

import android.content.pm.ApplicationInfo
import meta.MetaKeys

object SandboxRegistry {
    /** Whether [info] is one of this app's sandboxes: its meta-data names a target package. */
    @JvmStatic
    fun isSandboxed(info: ApplicationInfo): Boolean = !info.metaData?.getString(MetaKeys.TARGET_PACKAGE_KEY).isNullOrEmpty()
}
