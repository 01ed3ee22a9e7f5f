/*
 * Supplies the no-install start's timeout budget and its trace lines. The budget grows with the
 * APK's size in whole megabytes.
 */
package trace

import android.content.Context
import com.peldelia.virtux.noinstall.CloneInfo
import java.io.File
import logging.LogUtil

/** Trace lines of the no-install start, to the log. */
object DebugTrace {
    /**
     * A 25.5 MB APK counts as 25 whole MB, giving 5000 + 2500 = 7500 ms. A missing APK has length
     * 0 and gets the base 5000.
     */
    private const val BASE_BUDGET_MS = 5_000L
    private const val BUDGET_MS_PER_MB = 100L

    /** The clone's start profile: the size of its APK in bytes. */
    fun coldStartProfile(app: CloneInfo): Long = File(app.targetApkPath).length()

    /** The start timeout for a profile: larger for a larger APK. */
    fun coldStartBudgetMs(apkBytes: Long): Long = BASE_BUDGET_MS + apkBytes / (1024 * 1024) * BUDGET_MS_PER_MB

    fun sandboxFields(context: Context, app: CloneInfo): Map<String, Any> = mapOf(
        "host" to context.packageName,
        "sandboxId" to app.sandboxId,
        "target" to app.targetPackageName,
        "apk" to app.targetApkPath,
    )

    /**
     * owner and detail only frame the fields in a single debug line.
     */
    fun record(event: String, fields: Map<String, Any?>, owner: String, detail: String) {
        LogUtil.debug("DebugTrace", "$owner $event $fields $detail")
    }
}
