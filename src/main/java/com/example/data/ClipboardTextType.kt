package com.example.data

/**
 * Type of text entry, detected via regular expressions.
 */
enum class ClipboardTextType(val badgeLabel: String) {
    /**
     * Detection priority comes from ClipboardTypeDetector.detect, not from this declaration order.
     */
    URL("URL"),
    MAC_ADDRESS("MAC"),
    IPV4("IP"),
    EMAIL("EMAIL"),
    PLAIN_TEXT("TEXT")
}
