/*
 * Required name, nullable process, and reassignable intents defaulting to null.
 */
package com.peldelia.virtux.core.bean

data class SimpleReceiverInfo(
    val name: String,
    val process: String?,
    var intents: List<Any>? = null
)
