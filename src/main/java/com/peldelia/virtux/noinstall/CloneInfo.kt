package com.peldelia.virtux.noinstall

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
)
