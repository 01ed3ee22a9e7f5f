/*
 * A three-way choice of grant source; NONE means no source may grant.
 */
package entitlement

/** What may grant an entitlement on resume. */
enum class GrantAuthority {
    PENDING_GRANT,
    COMPANION_GRANT,
    NONE,
}
