/*
 * Immutable name, nullable process and task affinity; intents default null and stay reassignable.
 */
package com.peldelia.virtux.core.bean

data class SimpleActivityInfo(
    val name: String,
    val process: String?,
    val taskAffinity: String?,
    var intents: List<Any>? = null
)
