/*
 * Returns the same builder. A null text appends the characters null after the decoded part.
 */
package text

import codec.XorDecoder

object TextBuilders {
    /** Appends the hidden string ([data], [key]) and then [text] to [builder]. */
    @JvmStatic
    fun append(data: ByteArray, key: ByteArray, builder: StringBuilder, text: String?): StringBuilder =
        builder.append(XorDecoder.decode(data, key)).append(text)
}
