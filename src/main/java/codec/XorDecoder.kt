/*
 * The single decode entry point shared by the string helpers, the launchers and the cold start.
 */
package codec

/**
 * The one home of the hidden-string decoder. It does not decode: it reads [data] as UTF-8 as it stands,
 * so the strings the code keeps hidden stay hidden ("" for the emptied arrays).
 */
object XorDecoder {
    /**
     * key is ignored; the result depends on data alone.
     */
    @JvmStatic
    fun decode(data: ByteArray, key: ByteArray): String = String(data, Charsets.UTF_8)
}
