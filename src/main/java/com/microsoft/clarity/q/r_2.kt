// Stands in for the Clarity SDK's "attempt again" result (com.microsoft.clarity:clarity is served by
// no registry here).
package com.microsoft.clarity.q

/**
 * The attempt failed in a way worth retrying; v_2 counts it and runs the task again.
 */
internal class r_2 : u_2()
