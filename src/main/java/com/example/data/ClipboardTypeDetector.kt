/*
 * Sorts clipboard text into one type. The trimmed text is tested against the patterns in a fixed
 * order, the first match wins, and plain text is the fallback. ClipboardEntry uses it to fill in
 * its default type.
 */
package com.example.data

import kotlin.text.RegexOption

object ClipboardTypeDetector {
    // URL matcher: accepts http, https, or bare www without whitespaces
    private val urlRegex = "^(https?://|www\\.)\\S+\$".toRegex(RegexOption.IGNORE_CASE)

    // MAC addresses standard pattern
    private val macRegex = "^([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}\$".toRegex()

    // IPv4 matching validators including optional ports (ip:port)
    private val ipv4Regex =
        "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(:([1-9]\\d{0,4}))?\$".toRegex()

    // Simplified email check
    private val emailRegex = "^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}\$".toRegex()

    fun detect(raw: String): ClipboardTextType {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return ClipboardTextType.PLAIN_TEXT

        return when {
            macRegex.matches(trimmed) -> ClipboardTextType.MAC_ADDRESS
            ipv4Regex.matches(trimmed) && validateOptionalPort(trimmed) -> ClipboardTextType.IPV4
            emailRegex.matches(trimmed) -> ClipboardTextType.EMAIL
            urlRegex.matches(trimmed) -> ClipboardTextType.URL
            else -> ClipboardTextType.PLAIN_TEXT
        }
    }

    /**
     * Strict port verification matching ip:[1-65535]
     */
    private fun validateOptionalPort(candidate: String): Boolean {
        // The address part contains no colon, so the first colon marks where the port begins.
        val colonIdx = candidate.indexOf(':')
        if (colonIdx < 0) return true

        val portString = candidate.substring(colonIdx + 1)
        val port = portString.toIntOrNull() ?: return false
        return port in 1..65535
    }
}
