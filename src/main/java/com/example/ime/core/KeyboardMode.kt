package com.example.ime.core

/**
 * The set of top-level views the keyboard can show. CONNECT and STANDARD are the primary layouts;
 * the others are secondary panels.
 */
enum class KeyboardMode(val displayTitle: String) {
    CONNECT("CONNECT"),
    STANDARD("STANDARD"),

    SYMBOLS("SYMBOLS"),
    EMAIL("EMAIL"),
    MAC("MAC ENTRY"),
    IP("IP ENTRY"),
    FACES("EMOJI CENTER"),
    CLIPBOARD("CLIPBOARD");

    /**
     * True only for CONNECT and STANDARD; every panel mode returns false.
     */
    val isPrimaryLayout: Boolean get() = this == CONNECT || this == STANDARD
}
