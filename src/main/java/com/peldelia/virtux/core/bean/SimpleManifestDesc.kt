/*
 * Bundles four nullable component lists and serializes them to JSON with Gson.
 */
package com.peldelia.virtux.core.bean

import com.google.gson.Gson

data class SimpleManifestDesc(
    val activities: List<SimpleActivityInfo>?,
    val services: List<SimpleServiceInfo>?,
    val receivers: List<SimpleReceiverInfo>?,
    val providers: List<SimpleProviderInfo>?
) {

    /**
     * Gson's default settings leave null lists out of the output.
     */
    fun toJson(): String {
        return Gson().toJson(this)
    }
}
