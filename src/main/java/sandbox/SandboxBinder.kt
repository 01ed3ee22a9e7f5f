package sandbox

import android.os.Binder

/** The binder that SandboxService hands to the clients bound to it. */
class SandboxBinder : Binder()
