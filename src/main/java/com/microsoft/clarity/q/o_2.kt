/*
 * Loads a class by name through Class.forName, caching the result in p_2.a.
 */
package com.microsoft.clarity.q

internal object o_2 {
    @Throws(ClassNotFoundException::class)
    fun a(name: String): Class<*> {
        if (p_2.a[name] == null) {
            p_2.a[name] = Class.forName(name)
        }

        return p_2.a[name]!!
    }
}
