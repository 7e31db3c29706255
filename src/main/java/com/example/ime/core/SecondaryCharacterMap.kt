/*
 * Maps a base key label to the hint drawn on the key and the alternate strings offered for it,
 * choosing uppercase or lowercase variants on request. Every lookup lowercases the key first, so
 * "E" and "e" share one entry. Unknown keys give a null hint or an empty option list.
 */
package com.example.ime.core

object SecondaryCharacterMap {
    /**
     * When upperOptions is omitted it reuses lowerOptions, so symbol-only keys such as "q" return
     * the same list in either case.
     */
    data class SecondarySpec(
        val hint: String,
        val lowerOptions: List<String>,
        val upperOptions: List<String> = lowerOptions,
    )

    /**
     * Every entry's first option equals its hint, so a popup that starts at index 0 selects the
     * hinted character.
     */
    private val map: Map<String, SecondarySpec> =
        mapOf(
            "q" to SecondarySpec("1", listOf("1")),
            "w" to SecondarySpec("2", listOf("2")),
            "e" to SecondarySpec("3", listOf("3", "é", "è", "ê", "ë"), listOf("3", "É", "È", "Ê", "Ë")),
            "r" to SecondarySpec("4", listOf("4")),
            "t" to SecondarySpec("5", listOf("5")),
            "y" to SecondarySpec("6", listOf("6")),
            "u" to SecondarySpec("7", listOf("7", "ú", "ù", "û", "ü"), listOf("7", "Ú", "Ù", "Û", "Ü")),
            "i" to SecondarySpec("8", listOf("8", "í", "ì", "î", "ï"), listOf("8", "Í", "Ì", "Î", "Ï")),
            "o" to SecondarySpec("9", listOf("9", "ó", "ò", "ô", "ö", "õ"), listOf("9", "Ó", "Ò", "Ô", "Ö", "Õ")),
            "p" to SecondarySpec("0", listOf("0")),
            "a" to SecondarySpec("@", listOf("@", "á", "à", "â", "ä", "ã"), listOf("@", "Á", "À", "Â", "Ä", "Ã")),
            "s" to SecondarySpec("#", listOf("#", "ß", "$"), listOf("#", "ß", "$")),
            "d" to SecondarySpec("$", listOf("$")),
            "f" to SecondarySpec("_", listOf("_")),
            "g" to SecondarySpec("&", listOf("&")),
            "h" to SecondarySpec("-", listOf("-")),
            "j" to SecondarySpec("+", listOf("+")),
            "k" to SecondarySpec("(", listOf("(")),
            "l" to SecondarySpec(")", listOf(")")),
            "z" to SecondarySpec("*", listOf("*")),
            "x" to SecondarySpec("\"", listOf("\"")),
            "c" to SecondarySpec("'", listOf("'", "ç"), listOf("'", "Ç")),
            "v" to SecondarySpec(":", listOf(":")),
            "b" to SecondarySpec(";", listOf(";")),
            "n" to SecondarySpec("!", listOf("!", "ñ"), listOf("!", "Ñ")),
            "m" to SecondarySpec("?", listOf("?")),
            "," to SecondarySpec("@", listOf("@", "_", "-", "/")),
            "." to SecondarySpec("?", listOf("?", "!", ":", ";", "/")),
        )

    fun hintFor(baseKey: String): String? = map[baseKey.lowercase()]?.hint

    fun optionsFor(
        baseKey: String,
        uppercase: Boolean,
    ): List<String> {
        val spec = map[baseKey.lowercase()] ?: return emptyList()
        // Example: "O" with uppercase true gives ["9","Ó","Ò","Ô","Ö","Õ"], while "x" gives the
        // double quote alone either way.
        return if (uppercase) spec.upperOptions else spec.lowerOptions
    }
}
