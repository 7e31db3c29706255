/*
 * Calls the given callback when Compose disposes the effect that returned this object.
 */
package com.example.ui.screens

import androidx.compose.runtime.DisposableEffectResult

private class StopBenchmarkDisposable(
    private val onStopBenchmark: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onStopBenchmark()
    }
}
