package entitlement

/** The launch handoff that ends a waiting unlock flow. */
object EntitlementHandoff
