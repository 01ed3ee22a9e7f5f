/*
 * Sets the shared unlock flag: true only when the package is non-blank and currently entitled.
 */
package ye

import android.content.Context
import state.UnlockState

object UnlockCallbacks {
    /** An unlock flow for [pkg] has ended: the unlock state follows its entitlement. */
    fun onUnlockFinished(context: Context, pkg: String) {
        UnlockState.unlocked = pkg.isNotBlank() && EntitlementManager.checkEntitlement(pkg, 0L).granted
    }
}
