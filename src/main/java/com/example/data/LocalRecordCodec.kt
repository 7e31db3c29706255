package com.example.data

/**
 * Pure (Android-free) line codec shared by the local-state repositories. Encodes
 * the physical record shapes used for persistence:
 *
 * - String list:        a marker + each entry escaped, one per line
 * - Record list:        a header + each record's fields tab-joined/escaped, one per line
 */
object LocalRecordCodec {

    /** Encode strings, one escaped entry per line. */
    fun encodeStringList(items: List<String>): String = buildString {
        append("L1\n")
        items.forEach { append(escape(it)).append('\n') }
    }

    fun decodeStringList(raw: String): List<String>? {
        if (!raw.startsWith("L1\n")) return null
        return raw.removePrefix("L1\n")
            .split('\n')
            .filter { it.isNotEmpty() }
            .map { unescape(it) }
    }

    /** Encode fields using a line/tab schema. Values are escaped. */
    fun encodeRecords(records: List<List<String>>): String =
        encodeRecordsWithHeader("R1\n", records)

    fun encodeRecordsWithHeader(header: String, records: List<List<String>>): String = buildString {
        append(header)
        records.forEach { fields ->
            append(fields.joinToString("\t") { escape(it) }).append('\n')
        }
    }

    fun decodeRecordsStrict(raw: String): List<List<String>>? =
        decodeRecordsStrictWithHeader(raw, "R1\n")

    fun decodeRecordsStrictWithHeader(raw: String, header: String): List<List<String>>? {
        if (!raw.startsWith(header)) return null
        val body = raw.removePrefix(header)
        if (body.isEmpty()) return emptyList()
        return body.split('\n').filter { it.isNotEmpty() }
            .map { line -> line.split('\t').map(::unescape) }
    }

    fun decodeRecords(raw: String): List<List<String>> =
        decodeRecordsStrict(raw) ?: emptyList()

    private fun escape(value: String): String = buildString(value.length) {
        value.forEach { ch ->
            when (ch) {
                '\\' -> append("\\\\")
                '\t' -> append("\\t")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                else -> append(ch)
            }
        }
    }

    private fun unescape(value: String): String = buildString(value.length) {
        var index = 0
        while (index < value.length) {
            val ch = value[index]
            if (ch == '\\' && index + 1 < value.length) {
                when (value[index + 1]) {
                    '\\' -> append('\\')
                    't' -> append('\t')
                    'n' -> append('\n')
                    'r' -> append('\r')
                    else -> append(value[index + 1])
                }
                index += 2
            } else {
                append(ch)
                index++
            }
        }
    }
}
