// Stands in for the Clarity SDK's timing callback (com.microsoft.clarity:clarity is served by no
// registry here); q/x_2 reports each measured section to it.
package com.microsoft.clarity.g

/**
 * Receives how long a traced section took.
 */
fun interface f0_2 {
    fun a(section: String, durationMs: Long)
}
