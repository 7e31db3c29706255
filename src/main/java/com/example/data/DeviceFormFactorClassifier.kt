package com.example.data

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

/**
 * Pure Android-framework-aware classification, kept separate from the
 * decision logic below so the latter stays unit-testable without a real
 * device/emulator.
 */
object DeviceFormFactorClassifier {

    fun classify(context: Context): DeviceCategory {
        val configuration = context.resources.configuration
        // The mask drops the night-mode bits so only the type is compared. For example, 0x24
        // (night yes plus television) becomes 4, which is television.
        val uiMode = configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
        val packageManager = context.packageManager
        // Feature lookups that fail are treated as "feature absent".
        val hasLeanbackFeature = runCatching {
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        }.getOrDefault(false)
        val hasTelevisionFeature = runCatching {
            packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        }.getOrDefault(false)

        return classify(
            uiModeType = uiMode,
            hasLeanbackFeature = hasLeanbackFeature,
            hasTelevisionFeature = hasTelevisionFeature,
            smallestScreenWidthDp = configuration.smallestScreenWidthDp,
        )
    }

    /**
     * Pure decision logic -- deliberately takes only plain values so it can be
     * unit-tested without a device/emulator.
     *
     * A television UiMode or either TV-related `PackageManager` feature marks
     * the device as a TV; otherwise the smallest screen width separates
     * tablets (600dp and up) from phones.
     */
    fun classify(
        uiModeType: Int,
        hasLeanbackFeature: Boolean,
        hasTelevisionFeature: Boolean,
        smallestScreenWidthDp: Int,
    ): DeviceCategory {
        // Any one signal is enough. Because this check runs before the width check, a TV with a
        // 960dp width is still TELEVISION, not TABLET.
        val isTv = uiModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            hasLeanbackFeature ||
            hasTelevisionFeature
        if (isTv) return DeviceCategory.TELEVISION

        // The 600dp boundary is inclusive: 600 gives TABLET and 599 gives PHONE.
        return if (smallestScreenWidthDp >= 600) DeviceCategory.TABLET else DeviceCategory.PHONE
    }

    /** Maps a resolved category to its default primary keyboard layout. */
    fun defaultPrimaryLayoutFor(category: DeviceCategory): PrimaryKeyboardLayout = when (category) {
        // Phones and tablets share STANDARD; only TV gets its own layout.
        DeviceCategory.TELEVISION -> PrimaryKeyboardLayout.IPTV_CONNECT
        DeviceCategory.PHONE, DeviceCategory.TABLET -> PrimaryKeyboardLayout.STANDARD
    }
}
