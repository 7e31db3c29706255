/*
 * Groups the Int color values for one theme, keyed by its TiviKeysThemeId: backgrounds, keys,
 * focus state, text, dividers and status badges.
 */
package com.example.data

/**
 * As a data class, copy() can derive a variant palette.
 */
data class KeyboardThemePalette(
    val id: TiviKeysThemeId,
    val background: Int,
    val surfaceBorder: Int,
    val previewBackground: Int,
    val previewBorder: Int,
    val keyBackground: Int,
    val keyBorder: Int,
    val secondaryKeyBackground: Int,
    val accentKeyBackground: Int,
    val dockKeyBackground: Int,
    val focusedKeyBackground: Int,
    val focusedKeyBorder: Int,
    val focusedTextColor: Int,
    val textPrimary: Int,
    val textSecondary: Int,
    val accentText: Int,
    val dividerColor: Int,
    val dangerBackground: Int,
    val validBadgeColor: Int,
    val warningBadgeColor: Int
)
