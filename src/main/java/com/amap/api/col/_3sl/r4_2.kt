/*
 * Two mutable static fields shared across the app. The weak reference keeps u from holding a
 * finished unlock activity alive.
 */
package com.amap.api.col._3sl

import com.peldelia.clone.CloneEntitlementUnlockActivity
import java.lang.ref.WeakReference

/** The unlock activity that waits for a launch handoff ([u]) and the package it launched ([v]). */
object r4_2 {
    @JvmField
    var u: WeakReference<CloneEntitlementUnlockActivity>? = null

    @JvmField
    var v: String = ""
}
