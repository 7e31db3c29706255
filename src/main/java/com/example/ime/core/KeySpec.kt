package com.example.ime.core

/**
 * Declarative definition of a single key slot inside a [KeyboardLayoutSpec].
 *
 * Position is given explicitly by xStart/xEnd (fractions of the row width) together with
 * rowIndex/colIndex.
 */
data class KeySpec(
    val id: String,
    /** Primary label of the key. */
    val label: String,
    /** Label used while SHIFT is engaged; null = key has no shift mapping. */
    val shiftLabel: String? = null,
    /** Small secondary line under the main label. */
    val subLabel: String? = null,
    /** Corner badge; null = no badge. */
    val badge: String? = null,
    /** Optional secondary hint text; null = none. */
    val secondaryHint: String? = null,
    /** Alternative forms offered for this key. */
    val secondaryOptions: List<String> = emptyList(),
    /** What a normal tap fires. */
    val action: KeyAction,
    /** What a long-press fires; null = no dedicated long-press action. */
    val longPressAction: KeyAction? = null,
    /** Left edge of the key, as a fraction of the row width. */
    val xStart: Float,
    /** Right edge of the key, as a fraction of the row width. */
    val xEnd: Float,
    val rowIndex: Int,
    /** 0-based column index within its row. */
    val colIndex: Int,
    val zone: KeyZone,
    val style: KeyStyle = KeyStyle.PRIMARY,
    /** Key of the icon to draw for this key; null = no icon. */
    val iconKey: String? = null,
    val contentDescription: String = label,
    /** True when [action] is a toggle whose engaged state is shown on the key. */
    val isActiveToggle: Boolean = false
) {
    /**
     * Midpoint of the key in row-width fractions, e.g. xStart 0.2 and xEnd 0.4 give 0.3. Unlike
     * widthFraction it has no 0.01 floor, so a key with xEnd below xStart gets the raw midpoint.
     */
    val xCenter: Float get() = (xStart + xEnd) / 2f

    /** Width of the key, never less than 0.01 of the row. */
    val widthFraction: Float get() = (xEnd - xStart).coerceAtLeast(0.01f)
}
