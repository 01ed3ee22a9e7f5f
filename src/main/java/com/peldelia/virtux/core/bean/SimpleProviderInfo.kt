/*
 * Name and authorities are required, process may be null, and intents default to null.
 */
package com.peldelia.virtux.core.bean

data class SimpleProviderInfo(
    val name: String,
    val authorities: String,
    val process: String?,
    var intents: List<Any>? = null
)
