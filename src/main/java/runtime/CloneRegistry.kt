/*
 * Re-reads and parses the list file on every call, so changes show up on the next read. A missing
 * file, bad JSON or a null parse yields an empty list.
 */
package runtime

import com.google.gson.Gson
import com.peldelia.clone.CloneApplication
import com.peldelia.virtux.noinstall.CloneInfo
import com.peldelia.virtux.noinstall.`CloneManager$parseListOrEmpty$type$1`
import java.io.File

/** The no-install clones, listed in the app's files as a JSON array of [CloneInfo] (see README). */
object CloneRegistry {
    const val LIST_FILE = "clones.json"

    fun clones(): List<CloneInfo> = runCatching {
        val json = File(CloneApplication.context.filesDir, LIST_FILE).readText()
        Gson().fromJson<List<CloneInfo>>(json, `CloneManager$parseListOrEmpty$type$1`().type)
    }.getOrNull().orEmpty()
}
