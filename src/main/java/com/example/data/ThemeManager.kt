/*
 * Keeps one fixed colour palette per theme id and returns it by id, with the Carbon palette as the
 * fallback. The map is built once, when the object is first accessed, and is never changed
 * afterwards, so repeated lookups for a theme return the same palette instance. The theme list
 * comes from the enum, not from the map.
 */
package com.example.data

object ThemeManager {
    /**
     * Each palette takes its theme id followed by nineteen Int values passed by position, so their
     * order must match the KeyboardThemePalette constructor. The literals are Long because values
     * above 0x7FFFFFFF do not fit an Int literal, and toInt() keeps the low 32 bits, giving a
     * negative Int whenever the top bit is set.
     */
    private val palettes: Map<TiviKeysThemeId, KeyboardThemePalette> = mapOf(
        TiviKeysThemeId.CONNECT_TEAL to KeyboardThemePalette(
            TiviKeysThemeId.CONNECT_TEAL,
            0xFF101A20.toInt(),
            0xFF2A414A.toInt(),
            0xFF18272F.toInt(),
            0xFF35525C.toInt(),
            0xFF283C43.toInt(),
            0xFF37505A.toInt(),
            0xFF18534F.toInt(),
            0xFF176B63.toInt(),
            0xFF17252D.toInt(),
            0xFF22A99A.toInt(),
            0xFF42E2CC.toInt(),
            0xFFFFFFFF.toInt(),
            0xFFF5FAFC.toInt(),
            0xFF9FB8C2.toInt(),
            0xFF42E2CC.toInt(),
            0xFF243942.toInt(),
            0xFF7D2E35.toInt(),
            0xFF2BB899.toInt(),
            0xFFE89B3C.toInt()
        ),
        TiviKeysThemeId.CARBON to KeyboardThemePalette(
            TiviKeysThemeId.CARBON,
            0xFF141517.toInt(),
            0xFF303338.toInt(),
            0xFF1D1F23.toInt(),
            0xFF3A3E45.toInt(),
            0xFF2A2D32.toInt(),
            0xFF3C4047.toInt(),
            0xFF383D45.toInt(),
            0xFF4A515B.toInt(),
            0xFF1D1F23.toInt(),
            0xFFE5E8EC.toInt(),
            0xFFFFFFFF.toInt(),
            0xFF101214.toInt(),
            0xFFF4F5F7.toInt(),
            0xFFA0A6B0.toInt(),
            0xFFD8DEE9.toInt(),
            0xFF2D3036.toInt(),
            0xFF8A3238.toInt(),
            0xFF4CAF7D.toInt(),
            0xFFE6A23C.toInt()
        ),
        TiviKeysThemeId.ELECTRIC_BLUE to KeyboardThemePalette(
            TiviKeysThemeId.ELECTRIC_BLUE,
            0xFF0B1324.toInt(),
            0xFF213860.toInt(),
            0xFF121E36.toInt(),
            0xFF2B487A.toInt(),
            0xFF1B2D4E.toInt(),
            0xFF2A4473.toInt(),
            0xFF12486B.toInt(),
            0xFF0E6BA8.toInt(),
            0xFF111D33.toInt(),
            0xFF00A8E8.toInt(),
            0xFF64E9FF.toInt(),
            0xFF061322.toInt(),
            0xFFF2F7FF.toInt(),
            0xFF90B0D8.toInt(),
            0xFF4CE0FF.toInt(),
            0xFF1F355C.toInt(),
            0xFF8C2D46.toInt(),
            0xFF30C9A4.toInt(),
            0xFFF0A83E.toInt()
        ),
        TiviKeysThemeId.HIGH_CONTRAST to KeyboardThemePalette(
            TiviKeysThemeId.HIGH_CONTRAST,
            0xFF000000.toInt(),
            0xFFFFFFFF.toInt(),
            0xFF0C0C0C.toInt(),
            0xFFFFFF00.toInt(),
            0xFF1A1A1A.toInt(),
            0xFF8C8C8C.toInt(),
            0xFF003D3B.toInt(),
            0xFF005C56.toInt(),
            0xFF111111.toInt(),
            0xFFFFE600.toInt(),
            0xFFFFFFFF.toInt(),
            0xFF000000.toInt(),
            0xFFFFFFFF.toInt(),
            0xFFE0E0E0.toInt(),
            0xFFFFE600.toInt(),
            0xFF666666.toInt(),
            0xFFB00020.toInt(),
            0xFF00FF9D.toInt(),
            0xFFFFE600.toInt()
        )
    )

    /**
     * All four current enum entries have a map entry, so the fallback only applies if a new id is
     * added without a palette.
     */
    fun paletteFor(themeId: TiviKeysThemeId): KeyboardThemePalette {
        // getValue throws if CARBON itself is ever removed from the map, so that entry must stay.
        return palettes[themeId] ?: palettes.getValue(TiviKeysThemeId.CARBON)
    }

    /**
     * Returns enum declaration order, with CARBON first, not the map's insertion order, which
     * starts with CONNECT_TEAL.
     */
    fun allThemes(): List<TiviKeysThemeId> = TiviKeysThemeId.entries
}
