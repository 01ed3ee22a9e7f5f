/*
 * Appends the decoded text and then the int in decimal form, returning the same builder.
 */
package strings

import codec.XorDecoder

object StringBuilderUtils {
    /** Appends the hidden string ([data], [key]) and then [value] to [builder]. */
    @JvmStatic
    fun appendDecodedWithInt(data: ByteArray, key: ByteArray, builder: StringBuilder, value: Int): StringBuilder =
        builder.append(XorDecoder.decode(data, key)).append(value)
}
