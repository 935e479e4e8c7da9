// Stands in for the Clarity SDK's "attempt succeeded" result (com.microsoft.clarity:clarity is served
// by no registry here).
package com.microsoft.clarity.q

/**
 * The attempt succeeded; v_2 returns it to its caller.
 */
internal class s_2 : u_2()
