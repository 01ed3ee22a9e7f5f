/*
 * The shared meta-data name that SandboxRegistry reads to recognise sandbox apps.
 */
package meta

object MetaKeys {
    /** The meta-data name under which a sandbox app declares the package it clones. */
    const val TARGET_PACKAGE_KEY = "com.peldelia.virtux.TARGET_PACKAGE"
}
