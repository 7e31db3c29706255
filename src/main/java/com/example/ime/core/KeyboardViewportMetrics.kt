/*
 * Turns raw window width, screen height, density and a requested scale into pixel heights for the
 * keyboard, plus the layout flags found along the way. measure floors every input first, then
 * picks one of seven height branches by television, mode, tablet width and landscape or short
 * screen. Each branch clamps its desired height between a dp minimum and a screen-height fraction,
 * and the non-negative bottom inset is added last.
 */
package com.example.ime.core

/** Pure geometry rules for sizing the keyboard content and its bottom inset. */
object KeyboardViewportMetrics {
    data class Measurement(
        val contentHeightPx: Int,
        val totalHeightPx: Int,
        val effectiveBottomInsetPx: Int,
        val showPreviewBar: Boolean,
        val isCompactWidth: Boolean,
        val isLandscape: Boolean,
        val isTabletWidth: Boolean
    )

    fun measure(
        widthPx: Int,
        screenHeightPx: Int,
        density: Float,
        mode: KeyboardMode,
        keyboardScale: Float,
        standardShowNumberRow: Boolean,
        isTelevision: Boolean,
        insets: SystemNavigationInsets
    ): Measurement {
        /**
         * Floors keep ratios and dp conversion sane on tiny or zero input: at density 0.75 the
         * height never drops below 240px and the width never below 180px.
         */
        val safeDensity = density.coerceAtLeast(0.75f)
        val safeScreenH = screenHeightPx.coerceAtLeast((320f * safeDensity).toInt())
        val safeWidth = widthPx.coerceAtLeast((240f * safeDensity).toInt())
        val widthDp = safeWidth / safeDensity
        val screenHeightDp = safeScreenH / safeDensity
        val isLandscape = safeWidth > safeScreenH
        /**
         * Tablet means the shorter side is at least 600dp; televisions count as neither tablet nor
         * compact.
         */
        val isTabletWidth = !isTelevision && minOf(widthDp, screenHeightDp) >= 600f
        val isCompactWidth = !isTelevision && widthDp < 520f
        /**
         * Any mode other than STANDARD shows the preview bar.
         */
        val showPreviewBar = mode != KeyboardMode.STANDARD
        /**
         * Scale is held to 0.85..1.25, so the desired height can shift by at most 25% either way.
         */
        val safeScale = keyboardScale.coerceIn(0.85f, 1.25f)
        /**
         * Converts dp to px, truncating toward zero.
         */
        fun dp(value: Float): Int = (value * safeDensity).toInt()
        val keyboardHeight = if (isTelevision) {
            val base = if (mode == KeyboardMode.STANDARD) {
                if (standardShowNumberRow) 0.45f else 0.40f
            } else {
                0.48f
            }
            // Example: a 1080px-tall TV at density 2, STANDARD with the number row, scale 1.0,
            // gives desired 486, min 496 and max 669, so the result is 496.
            val desired = (safeScreenH * base * safeScale).toInt()
            val min = dp(if (mode == KeyboardMode.STANDARD && !standardShowNumberRow) 216f else 248f)
            // coerceAtLeast(min) keeps max no smaller than min, because coerceIn throws when the
            // range is empty; this can happen on short screens at high density.
            val max = (safeScreenH * 0.62f).toInt().coerceAtLeast(min)
            desired.coerceIn(min, max)
        } else if (mode == KeyboardMode.STANDARD) {
            if (isTabletWidth) {
                val desired = dp((if (standardShowNumberRow) 304f else 260f) * safeScale)
                val min = dp(if (standardShowNumberRow) 232f else 196f)
                val max = (safeScreenH * (if (isLandscape) 0.48f else 0.40f))
                    .toInt().coerceAtLeast(min)
                desired.coerceIn(min, max)
            } else if (isLandscape || screenHeightDp < 520f) {
                val desired = (safeScreenH * (if (standardShowNumberRow) 0.50f else 0.44f) * safeScale)
                    .toInt()
                val min = dp(if (standardShowNumberRow) 176f else 154f)
                val max = (safeScreenH * 0.56f).toInt().coerceAtLeast(min)
                desired.coerceIn(min, max)
            } else {
                val desired = dp((if (standardShowNumberRow) 296f else 254f) * safeScale)
                val min = dp(if (standardShowNumberRow) 236f else 204f)
                val max = (safeScreenH * 0.48f).toInt().coerceAtLeast(min)
                desired.coerceIn(min, max)
            }
        } else {
            if (isTabletWidth) {
                val desired = (safeScreenH * (if (isLandscape) 0.42f else 0.36f) * safeScale)
                    .toInt()
                val min = dp(260f)
                val max = (safeScreenH * 0.50f).toInt().coerceAtLeast(min)
                desired.coerceIn(min, max)
            } else if (isLandscape || screenHeightDp < 520f) {
                val desired = (safeScreenH * 0.50f * safeScale).toInt()
                val min = dp(188f)
                val max = (safeScreenH * 0.56f).toInt().coerceAtLeast(min)
                desired.coerceIn(min, max)
            } else {
                val desired = (safeScreenH * 0.40f * safeScale).toInt()
                val min = dp(264f)
                val max = (safeScreenH * 0.52f).toInt().coerceAtLeast(min)
                desired.coerceIn(min, max)
            }
        }
        /**
         * A negative inset is treated as zero.
         */
        val effectiveBottomInset = insets.bottomPx.coerceAtLeast(0)
        val maxTotal = (safeScreenH * 0.72f).toInt().coerceAtLeast(keyboardHeight + effectiveBottomInset)
        val totalHeightPx = (keyboardHeight + effectiveBottomInset).coerceAtMost(maxTotal)
        val contentHeightPx = (totalHeightPx - effectiveBottomInset).coerceAtLeast(dp(140f))
        return Measurement(
            contentHeightPx,
            totalHeightPx,
            effectiveBottomInset,
            showPreviewBar,
            isCompactWidth,
            isLandscape,
            isTabletWidth
        )
    }
}
