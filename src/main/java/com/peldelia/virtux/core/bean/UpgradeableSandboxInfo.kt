package com.peldelia.virtux.core.bean

import android.content.pm.PackageInfo

/**
 * Package info of an upgradeable sandbox and of its target app
 *
 * 可升级沙箱 升级时 [PackageInfo]
 */
data class UpgradeableSandboxInfo(var sandboxPackageInfo: PackageInfo, var targetAppPackageInfo: PackageInfo) {
    override fun toString(): String {
        val builder = StringBuilder()
        builder.append(decode(byteArrayOf(), byteArrayOf())).append(sandboxPackageInfo)
        builder.append(decode(byteArrayOf(), byteArrayOf())).append(targetAppPackageInfo).append(')')
        return builder.toString()
    }
}

/** XORs [data] in place with the repeating [key] and reads it as UTF-8. */
private fun decode(data: ByteArray, key: ByteArray): String {
    var i = 0
    var k = 0
    while (i < data.size) {
        if (k >= key.size) {
            k = 0
        }
        data[i] = (data[i].toInt() xor key[k].toInt()).toByte()
        i++
        k++
    }
    return String(data, Charsets.UTF_8)
}
