/*
 * Masks any text containing '@' as a runs of a asterisks; other text passes unchanged.
 */
package com.microsoft.clarity.q

internal class w_2(private val a: Int) : (String) -> String {
    override fun invoke(text: String): String {
        if (text.contains("@")) {
            return "*".repeat(a)
        }

        return text
    }
}
