/*
 * A list membership test using equals; an empty list always gives false.
 */
package sg

object u_2 {
    @JvmStatic
    fun e(list: List<String>, item: String): Boolean = item in list
}
