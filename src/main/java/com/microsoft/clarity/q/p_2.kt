// Stands in for the Clarity SDK's reflection caches (com.microsoft.clarity:clarity is served by no
// registry here); o_2 and n_2 in this package read and fill them.
package com.microsoft.clarity.q

import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap

internal object p_2 {
    /**
     * Classes by name.
     */
    val a: MutableMap<String, Class<*>> = ConcurrentHashMap()

    /**
     * Methods by (class name, method name).
     */
    val b: MutableMap<Pair<String, String>, Method> = ConcurrentHashMap()
}
