/*
 * Lists the no-install clones from CloneRegistry as buttons. A tap starts NoInstallSplashActivity
 * with the clone's sandbox id as an extra, under a name taken from the decode helper.
 */
package com.peldelia.clone

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import codec.XorDecoder
import runtime.CloneRegistry

/** The launcher screen: the no-install clones by name; a tap opens one. */
class MainActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AppContent {
                Column {
                    Text(getString(R.string.app_name))
                    // Read from the registry file on each composition. Any read or parse failure
                    // shows up as the empty list and its message.
                    val clones = CloneRegistry.clones()
                    if (clones.isEmpty()) Text(getString(R.string.no_clones))
                    clones.forEach { clone ->
                        Button(onClick = {
                            val intent = Intent(this@MainActivity, NoInstallSplashActivity::class.java)
                            startActivity(intent.putExtra(XorDecoder.decode(byteArrayOf(), byteArrayOf()), clone.sandboxId))
                        }) { Text(clone.appName) }
                    }
                }
            }
        }
    }
}
