/*
 * A null text is appended as the four characters null.
 */
package text

object Builders {
    /** A builder that starts with [text]. */
    @JvmStatic
    fun start(text: String?): StringBuilder = StringBuilder().append(text)
}
