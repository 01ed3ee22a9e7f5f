// Stand-in for appcompat's AppCompatActivity (served only as an AAR): the support action bar is the
// framework's ActionBar over the given Toolbar; no AppCompat theming.
package androidx.appcompat.app

import android.app.ActionBar
import androidx.activity.ComponentActivity
import androidx.appcompat.widget.Toolbar

open class AppCompatActivity : ComponentActivity() {
    val supportActionBar: ActionBar?
        get() = actionBar

    fun setSupportActionBar(toolbar: Toolbar?) {
        setActionBar(toolbar)
    }
}
