/*
 * Maps a sandbox id to runtime/<id> under filesDir. cleanup deletes that folder and everything
 * inside it.
 */
package runtime

import android.content.Context
import java.io.File

/** The runtime files of a no-install clone's sandbox, under the app's files. */
object RuntimeFiles {
    fun dir(context: Context, sandboxId: String): File = File(context.filesDir, "runtime/$sandboxId")

    fun cleanup(context: Context, sandboxId: String) {
        dir(context, sandboxId).deleteRecursively()
    }
}
