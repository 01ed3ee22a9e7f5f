package com.peldelia.virtux.noinstall

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * 克隆元数据
 */
data class CloneInfo(
    val sandboxId: String,
    val targetPackageName: String,
    var targetApkPath: String,
    val targetVersionCode: Long,
    val targetVersionName: String?,
    var appName: String,
    val createdAt: Long,
    var customIconPath: String? = null
) {
    /** The clone's icon, read from [customIconPath]; null when there is none or it cannot be read. */
    val icon: Bitmap?
        get() = customIconPath?.let { BitmapFactory.decodeFile(it) }
}
