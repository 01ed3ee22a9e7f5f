package com.peldelia.virtux.noinstall

/**
 * 运行中的克隆（包含进程信息）
 */
data class RunningCloneInfo(
    val clone: CloneInfo,
    val processCount: Int
)
