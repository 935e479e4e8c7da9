// Stands in for the Clarity SDK's retry-limit exception (com.microsoft.clarity:clarity is served by no
// registry here); q/v_2 throws it when every attempt asked for a retry.
package com.microsoft.clarity.c

/**
 * A task still asked for a retry after a attempts.
 */
class c_2(val a: Int) : Exception("Task failed after $a attempts")
