@file:JvmName("d_2")

package g

private fun a(code: Int): Char {
    // Accepts only 0..65535, the full Char range.
    if(code < b(0.toChar()) || code > b(0xffff.toChar()))
        throw IllegalArgumentException("Invalid Char code: $code")
    return code.toChar()
}

fun b(ch: Char): Int {
    return c(ch)
}

private fun c(c: Char) = c.code

// Does nothing; only carries the declaration's annotations.
public fun d(c: Char) {
}
