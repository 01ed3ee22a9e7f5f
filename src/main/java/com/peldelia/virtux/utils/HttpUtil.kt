/*
 * Sends a multipart form POST with string fields and an optional file through one shared OkHttp
 * client. It blocks the caller until the response arrives and returns the outcome as one string
 * instead of throwing. Success, an HTTP error status and an exception each produce a string made
 * of a decoded prefix plus the body, the status code or the error message.
 */
package com.peldelia.virtux.utils

import androidx.annotation.Keep

import codec.XorDecoder

import java.io.File
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * HTTP 客户端单例
 */
@Keep
object HttpUtil {
    
    // XOR-decoded tag
    private val TAG: String = run {
        // The data bytes are XORed in place with the key, and the key index wraps to zero when it
        // passes the key's end.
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
    private val client: OkHttpClient by lazy {
        // Built lazily on first use and reused for every call; connecting may take up to 10
        // seconds and each read up to 30.
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(10L, TimeUnit.SECONDS)
        builder.readTimeout(30L, TimeUnit.SECONDS)
        builder.build()
    }
    
    @Keep
    @JvmStatic
    fun httpPostMultipart(url: String, filePath: String?, keys: Array<String>, values: Array<String>): String {
        XorDecoder.decode(byteArrayOf(), byteArrayOf())
        XorDecoder.decode(byteArrayOf(), byteArrayOf())
        XorDecoder.decode(byteArrayOf(), byteArrayOf())
        return try {
            val builder = MultipartBody.Builder()
            builder.setType(MultipartBody.FORM)
            
            for (i in keys.indices) {
                val key = keys[i]
                // Keys drive the loop. With 3 keys and 2 values, the third key is sent with an
                // empty value, and values beyond the last key are ignored.
                val value = if (i < values.size) values[i] else ""
                builder.addFormDataPart(key, value)
            }
            
            // A null or empty path, or a file that does not exist, adds no file part, but the
            // request is still sent.
            if (filePath != null && filePath.isNotEmpty()) {
                val file = File(filePath)
                if (file.exists()) {
                    val field = XorDecoder.decode(byteArrayOf(), byteArrayOf())
                    builder.addFormDataPart(field, file.getName(), file.asRequestBody(
                        XorDecoder.decode(byteArrayOf(), byteArrayOf()).toMediaTypeOrNull()
                    ))
                } else {
                    XorDecoder.decode(byteArrayOf(), byteArrayOf())
                }
            }
            
            val requestBuilder = Request.Builder()
            requestBuilder.url(url)
            requestBuilder.post(builder.build())
            val request = requestBuilder.build()
            
            // execute() blocks the calling thread, so Android forbids calling it on the main
            // thread; use closes the response.
            client.newCall(request).execute().use { response ->
                val body = response.body?.string() ?: ""
                if (response.isSuccessful) {
                    XorDecoder.decode(byteArrayOf(), byteArrayOf()) + body
                } else {
                    XorDecoder.decode(byteArrayOf(), byteArrayOf())
                    XorDecoder.decode(byteArrayOf(), byteArrayOf()) + response.code
                }
            }
        } catch (e: Throwable) {
            // Any Throwable, such as a network failure or a bad URL, becomes the return value
            // instead of propagating.
            XorDecoder.decode(byteArrayOf(), byteArrayOf())
            XorDecoder.decode(byteArrayOf(), byteArrayOf()) + (e.message ?: XorDecoder.decode(byteArrayOf(), byteArrayOf()))
        }
    }
}
