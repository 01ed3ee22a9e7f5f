/*
 * Extra keys shared by sender and receiver: the resume screen reads source package and request
 * lease, the unlock screen also a lease id.
 */
package unlock

/** The extras of an unlock request. */
object UnlockLauncher {
    const val EXTRA_SOURCE_PACKAGE = "com.peldelia.clone.extra.SOURCE_PACKAGE"
    const val EXTRA_REQUEST_LEASE = "com.peldelia.clone.extra.REQUEST_LEASE"
    const val EXTRA_SOURCE_ACTIVITY_HASH = "com.peldelia.clone.extra.SOURCE_ACTIVITY_HASH"
    const val EXTRA_LEASE_ID = "com.peldelia.clone.extra.LEASE_ID"
}
