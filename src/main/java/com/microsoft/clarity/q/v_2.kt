/*
 * Runs a task up to three times and returns its first s_2 result; each r_2 result or thrown
 * exception uses one try, and c_2 is thrown after three tries.
 */
package com.microsoft.clarity.q

import com.microsoft.clarity.c.c_2

internal object v_2 {
    fun a(task: () -> u_2): s_2 {
        val maxRetries = 3

        var retry = 0
        while (retry < maxRetries) {
            try {
                when (val result = task()) {
                    is s_2 -> return result
                    is r_2 -> {
                        retry++
                    }

                    else -> {
                    }
                }
            } catch (e: Exception) {
                // An exception on the third try is rethrown instead of ending in c_2.
                if (++retry >= maxRetries) {
                    throw e
                }

                // Fall through to retry
            }
        }

        throw c_2(maxRetries)
    }
}
