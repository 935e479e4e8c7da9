package com.microsoft.clarity.q

import android.os.Trace
import com.microsoft.clarity.g.f0_2

internal object x_2 {
    /**
     * Wraps code in a systrace section and reports elapsed wall-clock milliseconds to the
     * callback.
     */
    inline fun <T> a(section: String, measureCallback: f0_2?, code: () -> T): T {
        try {
            // Begin trace section
            Trace.beginSection(section)

            // Measure execution time

            val startTime = System.currentTimeMillis()
            val result = code() // Execute the passed code
            val durationMs = System.currentTimeMillis() - startTime
            // Skipped when code throws, so failed runs are never reported.
            measureCallback?.a(section, durationMs)

            return result
        } finally {
            // Ensure section is always ended, even if an exception occurs
            Trace.endSection()
        }
    }
}
