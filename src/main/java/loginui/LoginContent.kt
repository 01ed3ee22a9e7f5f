/*
 * Builds the login screen from the LoginActivity found in the composition's context. Completing it
 * takes the three static callbacks from LoginActivity and clears them, runs them in order, then
 * starts the original intent if there is one and finishes.
 */
package loginui

import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.ui.platform.LocalContext
import com.peldelia.clone.R
import com.peldelia.clone.login.LoginActivity

/**
 * The login screen's content. Its button completes the login: the callbacks left on [LoginActivity] run
 * and are cleared, [originalIntent] is started when there is one, and the screen ends.
 */
class LoginContent(val variant: Int, private val originalIntent: Intent?) : () -> Unit {
    override fun invoke() {
        // Casts the composition's context, so any other kind of context throws ClassCastException.
        val activity = LocalContext.current as LoginActivity
        Column {
            Text(activity.getString(R.string.login_title))
            Text(activity.getString(R.string.login_text))
            Button(onClick = { complete(activity) }) { Text(activity.getString(R.string.login_continue)) }
        }
    }

    private fun complete(activity: LoginActivity) {
        // All three callbacks are read and cleared before any of them runs. A callback that sets
        // up another login keeps its new callbacks, and none runs twice.
        val action = LoginActivity.pendingAction
        val consumer = LoginActivity.pendingConsumer
        val biConsumer = LoginActivity.pendingBiConsumer
        LoginActivity.pendingAction = null
        LoginActivity.pendingConsumer = null
        LoginActivity.pendingBiConsumer = null
        // The order is fixed: action, consumer, biConsumer, then the original intent. A null
        // original intent still reaches both consumers.
        action?.invoke()
        consumer?.invoke(originalIntent)
        biConsumer?.invoke(activity, originalIntent)
        originalIntent?.let { activity.startActivity(it) }
        activity.finish()
    }
}
