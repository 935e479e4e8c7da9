/*
 * Launches suspend blocks on one shared scope backed by Dispatchers.Default, without returning the
 * Job to callers.
 */
package com.zennotia.mobile.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object CoroutineHelper {
    private val scope = CoroutineScope(Dispatchers.Default)

    fun launch(block: suspend CoroutineScope.() -> Unit) {
        scope.launch { block() }
    }
}
