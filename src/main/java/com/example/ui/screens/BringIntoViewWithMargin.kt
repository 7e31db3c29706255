/*
 * Scrolls enclosing parents so a native view's container shows with a pixel margin above and
 * below.
 */
package com.example.ui.screens

import android.view.View
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize

/**
 * Requests scrolling so that the whole native field (its container) is visible with [extraMarginPx] above and below.
 */
@OptIn(ExperimentalFoundationApi::class)
private suspend fun BringIntoViewRequester.bringIntoViewWithMargin(
    view: View,
    extraMarginPx: Float,
    containerSize: MutableState<IntSize>,
) {
    // Each side uses the larger of container and view size, at least 1 px: container height 0,
    // view height 40 gives 40.
    val w =
        containerSize.value.width.toFloat()
            .coerceAtLeast(view.width.toFloat().coerceAtLeast(1f))
    val h =
        containerSize.value.height.toFloat()
            .coerceAtLeast(view.height.toFloat().coerceAtLeast(1f))
    // Local coordinates; margin 16 with h 40 asks for -16 to 56.
    val rect =
        Rect(
            left = 0f,
            top = -extraMarginPx,
            right = w,
            bottom = h + extraMarginPx,
        )
    bringIntoView(rect)
}
