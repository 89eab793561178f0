/*
 * Converts between Char and its Int code; charOf rejects codes outside the Char range.
 */
package g

private fun charOf(code: Int): Char {
    // Both bounds resolve through codeOf to 0 and 65535, so 65536 or -1 throws.
    if(code < codeOf(0.toChar()) || code > codeOf(0xffff.toChar()))
        throw IllegalArgumentException("Invalid Char code: $code")
    return code.toChar()
}

fun codeOf(ch: Char): Int {
    return code(ch)
}

private fun code(c: Char) = c.code

// Does nothing; only carries the declaration's annotations.
public fun codeAnnotations(c: Char) {
}
