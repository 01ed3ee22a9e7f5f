package com.peldelia.virtux.utils

import androidx.annotation.Keep

import com.amap.api.col._3sl.a1_2

import strings.XorDecoder

import java.io.File
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit

import sh.a0_2
import sh.c0_2
import sh.e0_2
import sh.w_2
import sh.y_2
import sh.z_2

/**
 * HTTP 客户端单例
 */
@Keep
object HttpUtil {
    
    // XOR-decoded tag
    private val TAG: String = run {
        val data = byteArrayOf()
        val key = byteArrayOf()
        var keyIndex = 0
        for (i in data.indices) {
            if (keyIndex >= key.size) {
                keyIndex = 0
            }
            data[i] = (data[i].toInt() xor key[keyIndex].toInt()).toByte()
            keyIndex++
        }
        String(data, StandardCharsets.UTF_8)
    }
    
    /** 客户端单例 */
    private val client: a0_2 by lazy {
        val builder = z_2()
        builder.b(10L, TimeUnit.SECONDS)
        builder.a(30L, TimeUnit.SECONDS)
        a0_2(builder)
    }
    
    @Keep
    @JvmStatic
    fun httpPostMultipart(url: String, filePath: String?, keys: Array<String>, values: Array<String>): String {
        XorDecoder.decode(byteArrayOf(), byteArrayOf())
        XorDecoder.decode(byteArrayOf(), byteArrayOf())
        XorDecoder.decode(byteArrayOf(), byteArrayOf())
        return try {
            val builder = w_2()
            builder.d(y_2.w)
            
            val keyCount = keys.size
            for (i in 0 until keyCount) {
                val key = keys[i]
                val value = if (i < values.size) values[i] else ""
                builder.a(key, value)
            }
            
            if (filePath != null && filePath.isNotEmpty()) {
                val file = File(filePath)
                if (file.exists()) {
                    val field = XorDecoder.decode(byteArrayOf(), byteArrayOf())
                    builder.b(field, file.getName(), e0_2(a1_2.z(
                        XorDecoder.decode(byteArrayOf(), byteArrayOf())),
                        file, 0
                    ))
                } else {
                    XorDecoder.decode(byteArrayOf(), byteArrayOf())
                }
            }
            
            val requestBuilder = c0_2()
            requestBuilder.f(url)
            requestBuilder.d(builder.c())
            val request = requestBuilder.a()
            
            client.a(request).f().use { response ->
                val body = response.g?.a() ?: ""
                if (response.b()) {
                    XorDecoder.decode(byteArrayOf(), byteArrayOf()) + body
                } else {
                    XorDecoder.decode(byteArrayOf(), byteArrayOf())
                    XorDecoder.decode(byteArrayOf(), byteArrayOf()) + response.d
                }
            }
        } catch (e: Throwable) {
            XorDecoder.decode(byteArrayOf(), byteArrayOf())
            XorDecoder.decode(byteArrayOf(), byteArrayOf()) + (e.message ?: XorDecoder.decode(byteArrayOf(), byteArrayOf()))
        }
    }
}
