/*
 * a treats a char as blank when Java sees it as whitespace or as a Unicode space, so a no-break
 * space counts.
 */
package kotlin.d

internal object b_2 {

    @JvmStatic
    public fun a(ch: Char): Boolean {
        return Character.isWhitespace(ch) || Character.isSpaceChar(ch)
    }

}
