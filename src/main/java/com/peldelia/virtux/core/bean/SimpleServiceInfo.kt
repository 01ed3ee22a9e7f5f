/*
 * Holds a service component's name, optional process and optional intent list, and builds its text
 * form by putting decoded labels before each field.
 */
package com.peldelia.virtux.core.bean

import codec.XorDecoder
import text.ListAppender

/**
 * simply describe an Service Component
 *
 *  服务Service组件简单描述
 */
data class SimpleServiceInfo(val name: String, val process: String?, var intents: List<Any>? = null) {
    override fun toString(): String {
        val builder = StringBuilder()
        builder.append(XorDecoder.decode(byteArrayOf(), byteArrayOf()))
        builder.append(name)
        builder.append(XorDecoder.decode(byteArrayOf(), byteArrayOf()))
        builder.append(process)
        builder.append(XorDecoder.decode(byteArrayOf(), byteArrayOf()))
        // ListAppender adds the intents and the closing ')' to the builder, and its result is
        // returned.
        return ListAppender.appendClosing(builder, intents, ')')
    }
}
