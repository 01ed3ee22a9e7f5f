/*
 * The list is appended through its toString, so a null list appends the text null before end.
 */
package text

object ListAppender {
    /** Appends [list] and the closing [end] to [builder] and returns the whole text. */
    @JvmStatic
    fun appendClosing(builder: StringBuilder, list: List<*>?, end: Char): String = builder.append(list).append(end).toString()
}
