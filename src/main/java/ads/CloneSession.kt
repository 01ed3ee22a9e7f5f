/*
 * Holds the single package that is marked as the running clone, shared by both launch paths.
 */
package ads

object CloneSession {
    /** The package of the clone now running, or null. */
    @JvmField
    var currentPackage: String? = null
}
