/*
 * Trims a CharSequence by asking a_2.a whether each char is blank, and returns value.subSequence
 * over the kept range.
 */
package kotlin.d

open class k : j() {
    companion object {
        // Drops leading and trailing whitespace
        @JvmStatic
        fun a(value: CharSequence): CharSequence {
            var startIndex = 0
            var endIndex = value.length - 1
            var startFound = false

            // The loop first moves startIndex to the first non-blank char, then walks endIndex
            // back; for "  ab " it stops at start 2 and end 3, which gives "ab".
            while (startIndex <= endIndex) {
                val index = if (!startFound) startIndex else endIndex
                val match = a_2.a(value[index])

                if (!startFound) {
                    if (!match) {
                        startFound = true
                    } else {
                        startIndex++
                    }
                } else {
                    if (!match)
                        break
                    endIndex--
                }
            }
            // For empty or all-blank input, startIndex ends at the length and endIndex one below
            // it, so the result is empty.
            return value.subSequence(startIndex, endIndex + 1)
        }
    }
}
