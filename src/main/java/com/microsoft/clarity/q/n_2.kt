/*
 * Resolves the declared method named b on the class named a with parameter types c, caching it in
 * p_2.b and making it accessible.
 */
package com.microsoft.clarity.q

internal class n_2(
    val a: String,
    val b: String,
    vararg val c: Class<*>
) : () -> Any {
    override fun invoke(): Any {
        val key = Pair(a, b)

        if (p_2.b[key] == null) {
            val clazz = o_2.a(a)
            val method = clazz.getDeclaredMethod(b, *c)

            p_2.b[key] = method

            p_2.b[key]!!.isAccessible = true
        }

        return p_2.b[key]!!
    }
}
