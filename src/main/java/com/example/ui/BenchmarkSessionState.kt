/*
 * Immutable snapshot of a typing benchmark session: the target string and its index, press and
 * correction counts, start time and completion status.
 */
package com.example.ui

// Benchmark session data
data class BenchmarkSessionState(
    val isRunning: Boolean = false,
    val targetIndex: Int = 0,
    val targetString: String = BENCHMARK_STRINGS.first(),
    val directionalPresses: Int = 0,
    val okPresses: Int = 0,
    val corrections: Int = 0,
    val startedAtMs: Long = 0L,
    val completedElapsedMs: Long? = null,
    val isCompleted: Boolean = false,
) {
    companion object {
        /**
         * The first entry is the default targetString, so this list must stay non-empty or
         * building a default state throws.
         */
        val BENCHMARK_STRINGS = listOf(
            "http://demo.example.com:8080",
            "00:1A:79:AB:CD:EF",
            "192.168.1.50:8080",
            "viewer@example.org",
        )
    }
}
