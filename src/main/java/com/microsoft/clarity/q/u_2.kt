// Stands in for the Clarity SDK's task-attempt result (com.microsoft.clarity:clarity is served by no
// registry here): v_2 runs a task until it answers s_2, retrying on r_2.
package com.microsoft.clarity.q

/**
 * The outcome of one attempt of a retried task.
 */
internal abstract class u_2
